// Stand-in for Google Play services' Task: without Play services every task ends unsuccessful, on the main thread.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final Exception exception = new IllegalStateException("Google Play services is missing");

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    public boolean isSuccessful() {
        return false;
    }

    public Exception getException() {
        return exception;
    }
}
