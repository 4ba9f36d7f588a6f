/*
 * Single-method callback, onRunOnUIThread, which implementers supply as the work to run.
 */
package com.ralleren.tvlauncher;

public interface BlockingOnUIRunnableListener {
    void onRunOnUIThread();
}
