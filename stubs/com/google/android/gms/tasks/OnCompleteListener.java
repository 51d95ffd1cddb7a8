/*
 * Stand-in for Google's play services tasks: the listener of a finished Task.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
