// Stand-in for the Cloud Firestore client, which no registry here serves: documents come from the
// JSON object in -Dfirestore.file (default stubs/firestore.json), keyed "collection/document".
package com.google.firebase.firestore;

public class FirebaseFirestore {
    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore();
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
