/*
 * Callback shapes: a single-result Callable, a staged PrepareCallback whose prepare converts raw
 * data before the outcome callbacks, and an unchecked CancelledException passed to onCancelled.
 */
package com.ixtalor.core.callback;

public interface Callback {

    interface Callable<T> {
        void call(T result);
    }

    /**
     * prepare在后台线程中把原始结果转换为目标结果, 其余回调在主线程
     */
    interface PrepareCallback<P, R> {
        R prepare(P rawData) throws Throwable;

        void onSuccess(R result);

        void onError(Throwable ex, boolean isOnCallback);

        void onCancelled(CancelledException cex);

        void onFinished();
    }

    /**
     * Unchecked, so it can be thrown through any callback without being declared.
     */
    class CancelledException extends RuntimeException {
        public CancelledException(String detailMessage) {
            super(detailMessage);
        }
    }
}
