/*
 * Part of the Cloud Firestore stand-in (see FirebaseFirestore in this folder): the writes are
 * kept until commit, which applies all of them or, if one fails, none.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference document, Object data) {
        writes.add(FieldData.set(document.path, data, false));
        return this;
    }

    public WriteBatch update(DocumentReference document, String field, Object value) {
        writes.add(FieldData.update(document.path, Collections.singletonMap(field, value)));
        return this;
    }

    public WriteBatch delete(DocumentReference document) {
        writes.add(working -> working.remove(document.path));
        return this;
    }

    public Task<Void> commit() {
        return firestore.commit(writes);
    }
}
