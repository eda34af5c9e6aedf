// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore): the listener gets the
// file's document once on the main thread, unless removed first; an unreadable file gives the error.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DocumentReference {
    private final String mPath;

    DocumentReference(String path) {
        mPath = path;
    }

    /**
     * The document is read and delivered once here, whereas Firestore keeps the listener and calls
     * it again on every later change until remove().
     */
    public ListenerRegistration addSnapshotListener(final EventListener<DocumentSnapshot> listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable event = new Runnable() {
            @Override
            public void run() {
                DocumentSnapshot snapshot;
                try {
                    String file = System.getProperty("firestore.file", "stubs/firestore.json");
                    JSONObject documents = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                    snapshot = new DocumentSnapshot(documents.optJSONObject(mPath));
                } catch (Exception e) {
                    listener.onEvent(null, new FirebaseFirestoreException(e.toString(), e));
                    return;
                }
                listener.onEvent(snapshot, null);
            }
        };
        handler.post(event);
        return new ListenerRegistration() {
            @Override
            public void remove() {
                handler.removeCallbacks(event);
            }
        };
    }
}
