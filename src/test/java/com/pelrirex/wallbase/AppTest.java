package com.pelrirex.wallbase;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.GridView;

import com.github.johnpersano.supertoasts.SuperActivityToast;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrirex.wallbase.data.Data;
import com.pelrirex.wallbase.data.WallbaseImage;
import com.pelrirex.wallbase.ui.Home;
import com.squareup.okhttp.ConnectionPool;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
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
    public static void loadStub() throws Exception {
        stub = new WallhavenStub(Paths.get("stubs", "wallpapers.tsv"));
    }

    @Before
    public void startStub() throws Exception {
        online();
        // Robolectric reports the external storage as removed unless told otherwise.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Starts the stand-in on a free port and points the proxy at it. */
    protected static void online() throws IOException {
        useProxy(stub.start(0));
    }

    /**
     * Takes the network away: the stand-in stops, closing the connections OkHttp keeps in its
     * pool, and the proxy points at its closed port.
     */
    protected static void offline() {
        stub.stop();
    }

    /**
     * The stand-in's data rows (id, category, purity, width, height, tags, uploader, file size,
     * views, favorites, date added) of the SFW wallpapers, the purity the app shows by default.
     */
    protected static List<String[]> sfwWallpapers() throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get("stubs", "wallpapers.tsv"))) {
            String[] f = line.split("\t");
            if (f.length > 8 && f[2].equals("sfw")) {
                rows.add(f);
            }
        }
        return rows;
    }

    /** The ids of the images, in their order. */
    protected static List<Integer> ids(List<WallbaseImage> images) {
        List<Integer> ids = new ArrayList<Integer>();
        for (WallbaseImage image : images) {
            ids.add(image.getId());
        }
        return ids;
    }

    /** The ids of the stand-in's SFW wallpapers holding the tag, largest value of the column first. */
    protected static List<Integer> expectedIds(final int column, String tag) throws Exception {
        List<String[]> rows = new ArrayList<String[]>();
        for (String[] f : sfwWallpapers()) {
            if (tag == null || f[5].contains(tag)) {
                rows.add(f);
            }
        }
        rows.sort(Comparator.comparing((String[] f) -> column == 8 ? String.format("%09d", Integer.parseInt(f[8])) : f[column]).reversed());
        List<Integer> ids = new ArrayList<Integer>();
        for (String[] f : rows.subList(0, Math.min(24, rows.size()))) {
            ids.add(Integer.parseInt(f[0]));
        }
        return ids;
    }

    /**
     * Points the JVM proxy at the port; pooled connections, which OkHttp would reuse whatever the
     * proxy, are closed.
     */
    protected static void useProxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        ConnectionPool.getDefault().evictAll();
    }

    /**
     * Stops the stand-in, starts a server that answers every request with the status and body
     * given, and points the proxy at it; online() goes back to the stand-in.
     */
    protected static HttpServer useServer(final int status, final String body) throws IOException {
        offline();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        useProxy(server.getAddress().getPort());
        return server;
    }

    /**
     * Starts Home from the launcher intent, as the app is started, and waits for its first page.
     */
    protected static ActivityController<Home> startHome() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.pelrirex.wallbase", Home.class.getName());
        ActivityController<Home> controller = Robolectric.buildActivity(Home.class, launcher).setup();
        final GridView grid = (GridView) controller.get().findViewById(R.id.gridView);
        waitFor(() -> grid.getCount() > 0);
        return controller;
    }

    @After
    public void stopStub() {
        stub.stop();
        SuperActivityToast.cancelAllSuperActivityToasts();
        Data.getInstance().clearAllData();
        ImageLoader.getInstance().destroy();
    }

    /**
     * Runs the main looper and the clock, and draws the windows as the screen would, until the
     * condition holds: background tasks run on real threads and post their results to the main
     * looper, and view animations advance when drawn.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
                window.draw(new Canvas());
            }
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
