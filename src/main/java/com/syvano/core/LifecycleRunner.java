package com.syvano.core;

/**
 * Runs a task only while its lifecycle owner is alive.
 */
final class LifecycleRunner {
    private LifecycleRunner() {
    }

    static void runIfAlive(LifecycleOwner<?> owner, Runnable runnable) {
        if (owner.isAlive()) {
            runnable.run();
        }
    }
}
