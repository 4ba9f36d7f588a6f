package com.ralleren.tvlauncher;

import android.app.Activity;

import java.util.concurrent.CountDownLatch;

/**
 * Runs a listener on the activity's UI thread and waits until it has run. Called on the UI thread
 * itself, the listener runs at once.
 */
public class BlockingOnUIRunnable {
    private final Activity activity;
    private final BlockingOnUIRunnableListener listener;

    public BlockingOnUIRunnable(Activity activity, BlockingOnUIRunnableListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void startOnUiAndWait() {
        final CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    listener.onRunOnUIThread();
                } finally {
                    // Counted down in finally, so a listener that throws still releases the
                    // waiting thread instead of leaving it blocked.
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // When interrupted, this returns at once, perhaps before the listener has run; the
            // interrupt flag is set again for the caller.
            Thread.currentThread().interrupt();
        }
    }
}
