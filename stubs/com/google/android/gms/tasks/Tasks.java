// Stand-in for com.google.android.gms.tasks.Tasks (Google Play services Tasks API), which no
// registry here serves: makes the finished tasks the other stand-ins answer with.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Task<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Task<>(null, e);
    }
}
