// Stand-in for Cloud Firestore's CollectionReference (see FirebaseFirestore).
package com.google.firebase.firestore;

public class CollectionReference {
    private final String mPath;

    CollectionReference(String path) {
        mPath = path;
    }

    public DocumentReference document(String id) {
        return new DocumentReference(mPath + "/" + id);
    }
}
