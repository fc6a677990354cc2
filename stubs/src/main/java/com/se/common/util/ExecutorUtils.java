// Stand-in for the shared com.se.common library, written from its callers in this project.
package com.se.common.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ExecutorUtils {
    private static final Logger logger = LoggerFactory.getLogger(ExecutorUtils.class);

    private ExecutorUtils() {
    }

    public static void shutdownAndAwaitTermination(ExecutorService executor, long timeout, TimeUnit unit, String name) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeout, unit)) {
                logger.warn("{} did not terminate in {} {}, stopping it", name, timeout, unit);
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            logger.warn("{} interrupted while terminating, stopping it", name);
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
