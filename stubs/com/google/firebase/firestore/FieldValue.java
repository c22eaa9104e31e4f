/*
 * Part of the Cloud Firestore stand-in (see FirebaseFirestore in this folder): values that the
 * store works out when it writes them.
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

public abstract class FieldValue {

    /** The value to store, given the one the field holds now (null if none). */
    abstract Object resolve(Object current);

    public static FieldValue increment(long l) {
        return new FieldValue() {
            @Override
            Object resolve(Object current) {
                if (current instanceof Double) return (Double) current + l;
                if (current instanceof Long) return (Long) current + l;
                return l;
            }
        };
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override
            Object resolve(Object current) {
                return Timestamp.now();
            }
        };
    }
}
