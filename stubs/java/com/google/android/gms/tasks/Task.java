/*
 * Stand-in for Google Play services' tasks API (play-services-tasks), which can't be had here:
 * the result of an asynchronous Play services call. The stand-in clients answer with tasks that
 * have already succeeded (see Tasks), so success and complete listeners run at once, on the
 * caller's thread, and failure listeners never run.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {

    private final TResult result;

    Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
