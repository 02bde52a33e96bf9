/*
 * Stand-in for the platform's internal com.android.internal.util.Predicate, which Fresco 1.5.0
 * calls and which android-all 15 no longer holds.
 */
package com.android.internal.util;

public interface Predicate<T> {

    boolean apply(T t);
}
