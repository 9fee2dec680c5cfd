// Stand-in for Play services' Task: success listeners run once whoever does the work completes it.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final List<OnSuccessListener<? super TResult>> listeners = new ArrayList<>();
    private boolean complete;
    private TResult result;

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (this.complete) {
            // Called inline here; Play services posts it.
            listener.onSuccess(this.result);
        } else {
            this.listeners.add(listener);
        }
        return this;
    }

    /** Called by whoever does the work, once it has succeeded. */
    public void complete(TResult result) {
        this.complete = true;
        this.result = result;
        for (OnSuccessListener<? super TResult> listener : this.listeners) {
            listener.onSuccess(result);
        }
        this.listeners.clear();
    }
}
