/*
 * Declares an empty final class that holds no fields or methods.
 */
package com.zalmetec.lumina.activities;

public final class TestActivity$$ExternalSyntheticBackport0 {}
