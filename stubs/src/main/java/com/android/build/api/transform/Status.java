/*
 * Stand-in for the Android Gradle Plugin's Transform API: only the members that the swazzler
 * plugin calls.
 */
package com.android.build.api.transform;

/**
 * How an input changed since the previous run of a transform.
 */
public enum Status {
    NOTCHANGED,
    ADDED,
    CHANGED,
    REMOVED
}
