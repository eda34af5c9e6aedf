// Stand-in for the Cloud Firestore client, which no registry here serves. Documents are read from a
// JSON file named by the system property "firestore.file" (default stubs/firestore.json), an object
// keyed "collection/document".
package com.google.firebase.firestore;

public class FirebaseFirestore {
    public static FirebaseFirestore getInstance() {
        return new FirebaseFirestore();
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(path);
    }
}
