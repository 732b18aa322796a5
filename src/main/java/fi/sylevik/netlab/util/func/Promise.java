package fi.sylevik.netlab.util.func;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an operation that completes later, once. Callbacks given after completion run at
 * once on the caller's thread; the others run on the thread that completes the promise. Each
 * callback runs at most once.
 */
public class Promise<T> {
    private final List<Func.f1v<T>> onSuccess = new ArrayList<Func.f1v<T>>();
    private final List<Func.f1v<Throwable>> onError = new ArrayList<Func.f1v<Throwable>>();
    private boolean done = false;
    private T value;
    private Throwable error;

    public Promise<T> then(Func.f1v<T> callback) {
        synchronized (this) {
            if (!done) {
                onSuccess.add(callback);
                return this;
            }
        }
        if (error == null) {
            callback.invoke(value);
        }
        return this;
    }

    public Promise<T> or(Func.f1v<Throwable> callback) {
        synchronized (this) {
            if (!done) {
                onError.add(callback);
                return this;
            }
        }
        if (error != null) {
            callback.invoke(error);
        }
        return this;
    }

    /**
     * Completes the promise with a value. Only the first resolve or reject counts.
     */
    public void resolve(T result) {
        complete(result, null);
    }

    /**
     * Completes the promise with a failure. Only the first resolve or reject counts.
     */
    public void reject(Throwable cause) {
        complete(null, cause);
    }

    private void complete(T result, Throwable cause) {
        synchronized (this) {
            if (done) {
                return;
            }
            done = true;
            value = result;
            error = cause;
        }
        if (cause == null) {
            for (Func.f1v<T> callback : onSuccess) {
                callback.invoke(result);
            }
        } else {
            for (Func.f1v<Throwable> callback : onError) {
                callback.invoke(cause);
            }
        }
        onSuccess.clear();
        onError.clear();
    }
}
