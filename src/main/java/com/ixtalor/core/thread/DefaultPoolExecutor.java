/*
 * A shared cached thread pool. execute(Callable) blocks the caller until the task ends, and
 * execute(Runnable) returns at once.
 */
package com.ixtalor.core.thread;

import com.ixtalor.core.util.LogHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DefaultPoolExecutor {
    private static final DefaultPoolExecutor DEFAULT = new DefaultPoolExecutor();
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static DefaultPoolExecutor getDefault() {
        return DEFAULT;
    }

    /**
     * 在线程池中执行并等待其结果, 异常时返回null
     */
    public <T> T execute(Callable<T> task) {
        try {
            // Blocks on get. A task failure, cancellation or interrupt is logged and turned into
            // null, which looks the same as a task that returned null.
            return executor.submit(task).get();
        } catch (Exception e) {
            LogHelper.e("任务执行异常：" + e.getMessage());
            return null;
        }
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
