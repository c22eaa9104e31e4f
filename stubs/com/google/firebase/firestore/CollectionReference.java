/*
 * Part of the Cloud Firestore stand-in (see FirebaseFirestore in this folder).
 */
package com.google.firebase.firestore;

public class CollectionReference extends Query {

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path);
    }

    public DocumentReference document(String documentId) {
        return new DocumentReference(firestore, collectionPath + "/" + documentId);
    }
}
