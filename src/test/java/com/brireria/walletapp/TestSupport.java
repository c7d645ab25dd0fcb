package com.brireria.walletapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import walletservice.WalletService;

/** Starts the wallet stand-in once for the test JVM and lets background HTTP answers reach the main looper. */
public final class TestSupport {
    private static WalletService service;

    private TestSupport() {
    }

    public static synchronized WalletService service() {
        try {
            if (service == null) {
                service = WalletService.start(0);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("wallet.server", service.getOrigin());
        return service;
    }

    public static void waitUntil(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
