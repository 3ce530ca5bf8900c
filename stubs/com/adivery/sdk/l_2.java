// Stand-in for the ad SDK's obfuscated class l_2 and its nested task class a.
package com.adivery.sdk;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

public final class l_2 {
    public static final class a {
        public G0_2 value;

        public static void a(a task, G0_2 value, CountDownLatch latch) {
            task.value = value;
            latch.countDown();
        }

        public static void a(CountDownLatch latch, ExecutorService executor, a task) throws InterruptedException {
            latch.await();
            executor.shutdown();
        }
    }
}
