/*
 * Part of the Cloud Firestore stand-in (see FirebaseFirestore in this folder): one document as it
 * was when read.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {

    private final FirebaseFirestore firestore;
    private final String path;
    /** Null when the document does not exist. */
    final Map<String, Object> data;

    DocumentSnapshot(FirebaseFirestore firestore, String path, Map<String, Object> data) {
        this.firestore = firestore;
        this.path = path;
        this.data = data;
    }

    public String getId() {
        return getReference().getId();
    }

    public boolean exists() {
        return data != null;
    }

    public boolean contains(String field) {
        return data != null && data.containsKey(field);
    }

    public String getString(String field) {
        return (String) get(field);
    }

    public Long getLong(String field) {
        Number value = (Number) get(field);
        return value == null ? null : value.longValue();
    }

    public Timestamp getTimestamp(String field) {
        return (Timestamp) get(field);
    }

    public DocumentReference getReference() {
        return new DocumentReference(firestore, path);
    }

    public <T> T toObject(Class<T> valueType) {
        return data == null ? null : FieldData.toObject(data, valueType);
    }

    /**
     * A dotted name is read here as one top-level key, whereas Firestore reads it as a path into
     * nested maps.
     */
    Object get(String field) {
        return data == null ? null : data.get(field);
    }
}
