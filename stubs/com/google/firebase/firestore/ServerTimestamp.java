/*
 * Part of the Cloud Firestore stand-in (see FirebaseFirestore in this folder): a Date field that
 * is null when its object is written gets the store's current time.
 */
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ServerTimestamp {}
