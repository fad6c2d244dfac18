package com.syvano.core;

final class LifecycleRunner {
    private LifecycleRunner() {
    }

    static void runIfAlive(LifecycleOwner<?> owner, Runnable r) {
        if (owner.isAlive()) r.run();
    }
}
