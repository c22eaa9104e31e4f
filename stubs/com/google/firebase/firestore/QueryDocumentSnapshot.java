/*
 * Part of the Cloud Firestore stand-in (see FirebaseFirestore in this folder): a document found by
 * a query, so one that exists.
 */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {

    QueryDocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        super(firestore, path, data);
    }
}
