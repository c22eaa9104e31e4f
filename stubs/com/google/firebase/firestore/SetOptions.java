/*
 * Part of the Cloud Firestore stand-in (see FirebaseFirestore in this folder).
 */
package com.google.firebase.firestore;

public final class SetOptions {

    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    /** Keeps the fields of the existing document that the new data does not name. */
    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
