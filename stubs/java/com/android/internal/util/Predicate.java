// Stand-in for the platform's hidden com.android.internal.util.Predicate, which Fresco 1.3.0 calls and android-all 35 lacks.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
