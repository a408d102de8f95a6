package com.pelrirex.wallbase;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.pelrirex.wallbase.data.Data;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import wallhaven.WallhavenStub;

/**
 * Base of the tests: the stand-in of stubs/ runs in-process and the JVM proxy points at it, as
 * the app is run here.
 */
public abstract class AppTest {

    protected static WallhavenStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new WallhavenStub(Paths.get("stubs", "wallpapers.tsv"));
        useProxy(stub.start(0));
    }

    @AfterClass
    public static void stopStub() {
        stub.stop();
    }

    protected static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void clearSingletons() {
        SuperActivityToast.cancelAllSuperActivityToasts();
        Data.getInstance().clearAllData();
    }

    /**
     * Runs the main looper and the clock until the condition holds: background tasks run on real
     * threads and post their results to it.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("Timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
