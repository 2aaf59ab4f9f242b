// Stand-in for Google Play services' Task: the result of work that is already done; completion
// listeners are posted to the main looper.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Task<TResult> {
    private final boolean successful;
    private final TResult result;

    public Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    /**
     * isSuccessful.
     */
    public boolean l() {
        return successful;
    }

    /**
     * getResult.
     */
    public TResult i() {
        return result;
    }

    /**
     * addOnCompleteListener(Activity, OnCompleteListener).
     */
    public Task<TResult> b(Activity activity, OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
        return this;
    }
}
