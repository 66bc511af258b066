// Stand-in for Firebase Storage's StorageTask (the library is not served here): a Task whose work runs off the main thread and whose progress and result reach the main thread.
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Wraps a TaskCompletionSource whose task answers every status query, listener and continuation.
 * The storage thread calls progress, succeed or fail, and each of these posts to the main looper,
 * so progress listeners and the result reach callers on the main thread once the current
 * main-thread work ends.
 */
public abstract class StorageTask<ResultT> extends Task<ResultT> {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new CopyOnWriteArrayList<>();

    /** Called on the storage thread: reports progress, then the result or the failure, on the main thread. */
    void progress(ResultT snapshot) {
        MAIN.post(() -> {
            for (OnProgressListener<? super ResultT> l : progressListeners) {
                l.onProgress(snapshot);
            }
        });
    }

    void succeed(ResultT snapshot) {
        MAIN.post(() -> source.setResult(snapshot));
    }

    void fail(Exception e) {
        MAIN.post(() -> source.setException(e));
    }

    public StorageTask<ResultT> addOnProgressListener(OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override public boolean isComplete() { return source.getTask().isComplete(); }
    @Override public boolean isSuccessful() { return source.getTask().isSuccessful(); }
    /**
     * Never true here, since this stub has no cancel method and nothing cancels the source, while
     * Firebase Storage tasks offer cancel.
     */
    @Override public boolean isCanceled() { return source.getTask().isCanceled(); }
    @Override public ResultT getResult() { return source.getTask().getResult(); }
    @Override public <X extends Throwable> ResultT getResult(Class<X> type) throws X { return source.getTask().getResult(type); }
    @Override public Exception getException() { return source.getTask().getException(); }

    @Override public StorageTask<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> l) { source.getTask().addOnSuccessListener(l); return this; }
    @Override public StorageTask<ResultT> addOnSuccessListener(Executor e, OnSuccessListener<? super ResultT> l) { source.getTask().addOnSuccessListener(e, l); return this; }
    @Override public StorageTask<ResultT> addOnSuccessListener(Activity a, OnSuccessListener<? super ResultT> l) { source.getTask().addOnSuccessListener(a, l); return this; }
    @Override public StorageTask<ResultT> addOnFailureListener(OnFailureListener l) { source.getTask().addOnFailureListener(l); return this; }
    @Override public StorageTask<ResultT> addOnFailureListener(Executor e, OnFailureListener l) { source.getTask().addOnFailureListener(e, l); return this; }
    @Override public StorageTask<ResultT> addOnFailureListener(Activity a, OnFailureListener l) { source.getTask().addOnFailureListener(a, l); return this; }
    @Override public StorageTask<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> l) { source.getTask().addOnCompleteListener(l); return this; }
    @Override public StorageTask<ResultT> addOnCompleteListener(Executor e, OnCompleteListener<ResultT> l) { source.getTask().addOnCompleteListener(e, l); return this; }
    @Override public StorageTask<ResultT> addOnCompleteListener(Activity a, OnCompleteListener<ResultT> l) { source.getTask().addOnCompleteListener(a, l); return this; }
    @Override public StorageTask<ResultT> addOnCanceledListener(OnCanceledListener l) { source.getTask().addOnCanceledListener(l); return this; }
    @Override public StorageTask<ResultT> addOnCanceledListener(Executor e, OnCanceledListener l) { source.getTask().addOnCanceledListener(e, l); return this; }
    @Override public StorageTask<ResultT> addOnCanceledListener(Activity a, OnCanceledListener l) { source.getTask().addOnCanceledListener(a, l); return this; }

    @Override public <R> Task<R> continueWith(Continuation<ResultT, R> c) { return source.getTask().continueWith(c); }
    @Override public <R> Task<R> continueWith(Executor e, Continuation<ResultT, R> c) { return source.getTask().continueWith(e, c); }
    @Override public <R> Task<R> continueWithTask(Continuation<ResultT, Task<R>> c) { return source.getTask().continueWithTask(c); }
    @Override public <R> Task<R> continueWithTask(Executor e, Continuation<ResultT, Task<R>> c) { return source.getTask().continueWithTask(e, c); }
    @Override public <R> Task<R> onSuccessTask(SuccessContinuation<ResultT, R> c) { return source.getTask().onSuccessTask(c); }
    @Override public <R> Task<R> onSuccessTask(Executor e, SuccessContinuation<ResultT, R> c) { return source.getTask().onSuccessTask(e, c); }
}
