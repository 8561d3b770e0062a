/*
 * Declares a handle on a T result: a cancel request, an interruptible wait, and a get that may
 * throw ExecutionException.
 */
package com.sylevia.firstbase.cropimage;

import java.util.concurrent.ExecutionException;

public interface Cancelable<T> {
    public boolean requestCancel();
    public void await() throws InterruptedException;
    public T get() throws InterruptedException, ExecutionException;
}
