/*
 * Stand-in for the wallpaper site alpha.wallhaven.cc, for running and testing the app here;
 * not the real service.
 *
 * Serves search result pages, wallpaper pages, thumbnails and full images computed from the
 * sample data in stubs/wallpapers.tsv. Clients reach it as an HTTP proxy (http.proxyHost /
 * http.proxyPort), so requests may carry absolute URLs; plain paths work as well.
 *
 * Run: java stubs/wallhaven/WallhavenStub.java PORT [DATA_FILE]   (PORT 0 = any free port)
 */
package wallhaven;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** Local HTTP stand-in for alpha.wallhaven.cc backed by a tab-separated data file. */
public class WallhavenStub {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** Number of results on one search page. */
    public static final int PAGE_SIZE = 24;

    private static final String SITE = "//alpha.wallhaven.cc";
    private static final String[] CATEGORIES = {"general", "anime", "people"};
    private static final String[] PURITIES = {"sfw", "sketchy", "nsfw"};
    private static final Pattern WALLPAPER = Pattern.compile("/wallpaper/(\\d{1,9})");
    private static final Pattern THUMB = Pattern.compile("/wallpapers/thumb/small/th-(\\d{1,9})\\.jpg");
    private static final Pattern FULL = Pattern.compile("/wallpapers/full/wallhaven-(\\d{1,9})\\.(jpg|png)");

    private final Map<Integer, Wallpaper> wallpapers = new LinkedHashMap<>();
    private final Map<Integer, byte[]> fullImages = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    /** One row of the data file. */
    static final class Wallpaper {
        int id, width, height, views, favorites;
        String category, purity, uploader, fileSize, dateAdded;
        List<String> tags;

        /** Every 5th wallpaper has a PNG full image, the others JPEG. */
        String format() {
            return id % 5 == 0 ? "png" : "jpg";
        }

        Color color() {
            return Color.getHSBColor((id * 37 % 360) / 360f, 0.6f, 0.8f);
        }

        /** Relevance for the query words: how many (word, tag) pairs match. */
        int hits(List<String> words) {
            int hits = 0;
            for (String word : words) {
                for (String tag : tags) {
                    if (tag.contains(word)) {
                        hits++;
                    }
                }
            }
            return hits;
        }
    }

    /**
     * Loads the wallpapers from a tab-separated file: lines starting with '#' are comments,
     * the first other line is the header.
     *
     * @param dataFile path of wallpapers.tsv
     * @throws IOException if the file cannot be read or a row is malformed
     */
    public WallhavenStub(Path dataFile) throws IOException {
        boolean header = true;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            if (header) {
                header = false;
                continue;
            }
            String[] f = line.split("\t");
            if (f.length != 11) {
                throw new IOException("Expected 11 columns: " + line);
            }
            Wallpaper w = new Wallpaper();
            try {
                w.id = Integer.parseInt(f[0].trim());
                w.width = Integer.parseInt(f[3].trim());
                w.height = Integer.parseInt(f[4].trim());
                w.views = Integer.parseInt(f[8].trim());
                w.favorites = Integer.parseInt(f[9].trim());
            } catch (NumberFormatException e) {
                throw new IOException("Bad number in: " + line, e);
            }
            w.category = f[1].trim();
            w.purity = f[2].trim();
            w.tags = List.of(f[5].trim().toLowerCase(Locale.ROOT).split(","));
            w.uploader = f[6].trim();
            w.fileSize = f[7].trim();
            w.dateAdded = f[10].trim();
            wallpapers.put(w.id, w);
        }
    }

    /**
     * Starts serving on 127.0.0.1.
     *
     * @param port port to bind, 0 for any free port
     * @return the port actually bound
     * @throws IOException if the port cannot be bound
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "wallhaven-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** Stops the server and its threads; does nothing if it is not running. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /**
     * Command line entry: {@code java stubs/wallhaven/WallhavenStub.java [PORT] [DATA_FILE]}.
     * Prints the bound port and serves until killed.
     *
     * @param args optional port (default 0) and data file (default stubs/wallpapers.tsv)
     * @throws Exception if the data cannot be loaded or the port cannot be bound
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs", "wallpapers.tsv");
        WallhavenStub stub = new WallhavenStub(data);
        System.out.println("WallhavenStub listening on 127.0.0.1:" + stub.start(port));
        System.out.flush();
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "GET");
                sendText(ex, 405, "Method not allowed");
                return;
            }
            URI uri = ex.getRequestURI();
            String path = uri.getPath() == null ? "" : uri.getPath();
            Matcher m;
            if (path.equals("/search")) {
                send(ex, 200, "text/html; charset=utf-8", searchPage(parseQuery(uri.getRawQuery())));
            } else if ((m = WALLPAPER.matcher(path)).matches() && find(m) != null) {
                send(ex, 200, "text/html; charset=utf-8", wallpaperPage(find(m)));
            } else if ((m = THUMB.matcher(path)).matches() && find(m) != null) {
                // Every thumbnail is a 300 by 200 JPEG filled with one colour worked out from the
                // id, unlike the real site, which serves a reduced copy of the actual wallpaper.
                send(ex, 200, "image/jpeg", image(find(m).color(), 300, 200, "jpg"));
            } else if ((m = FULL.matcher(path)).matches() && find(m) != null
                    && find(m).format().equals(m.group(2))) {
                Wallpaper w = find(m);
                byte[] bytes = fullImages.computeIfAbsent(w.id,
                        id -> image(w.color(), w.width, w.height, w.format()));
                send(ex, 200, "image/" + (w.format().equals("png") ? "png" : "jpeg"), bytes);
            } else {
                sendText(ex, 404, "Not found: " + path);
            }
        } catch (RuntimeException e) {
            sendText(ex, 500, "Stub error: " + e);
        } finally {
            ex.close();
        }
    }

    private Wallpaper find(Matcher m) {
        return wallpapers.get(Integer.parseInt(m.group(1)));
    }

    private String searchPage(Map<String, String> params) {
        boolean[] categories = flags(params.get("categories"), "111");
        boolean[] purity = flags(params.get("purity"), "100");
        String sorting = params.getOrDefault("sorting", "date_added");
        boolean desc = !"asc".equals(params.get("order"));
        int page = 1;
        try {
            page = Math.max(1, Integer.parseInt(params.getOrDefault("page", "1")));
        } catch (NumberFormatException ignored) {
            // keep page 1
        }
        List<String> resolutions = list(params.get("resolutions"));
        List<String> ratios = list(params.get("ratios"));
        List<String> words = new ArrayList<>();
        for (String word : params.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty()) {
                words.add(word);
            }
        }

        List<Wallpaper> hits = new ArrayList<>();
        for (Wallpaper w : wallpapers.values()) {
            if (flagged(categories, CATEGORIES, w.category) && flagged(purity, PURITIES, w.purity)
                    && (resolutions.isEmpty() || resolutions.contains(w.width + "x" + w.height))
                    && (ratios.isEmpty() || ratios.stream().anyMatch(r -> ratioMatches(r, w)))
                    && words.stream().allMatch(word -> w.hits(List.of(word)) > 0)) {
                hits.add(w);
            }
        }
        if ("random".equals(sorting)) {
            Collections.shuffle(hits, new Random());
        } else {
            Comparator<Wallpaper> order;
            switch (sorting) {
                case "views": order = Comparator.comparingInt(w -> w.views); break;
                case "favorites": order = Comparator.comparingInt(w -> w.favorites); break;
                case "relevance": order = Comparator.comparingInt(w -> w.hits(words)); break;
                default: order = Comparator.comparing(w -> w.dateAdded); break;
            }
            hits.sort((desc ? order.reversed() : order)
                    .thenComparing(Comparator.comparingInt((Wallpaper w) -> w.views).reversed())
                    .thenComparingInt(w -> w.id));
        }

        // Only a bare list of thumb figures is written, with none of the other markup of the real
        // site's result page.
        StringBuilder html = new StringBuilder("<html><head><title>Search</title></head><body>"
                + "<section class=\"thumb-listing-page\"><ul>\n");
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(hits.size(), page * PAGE_SIZE); i++) {
            Wallpaper w = hits.get(i);
            html.append("<li><figure class=\"thumb\" data-wallpaper-id=\"").append(w.id)
                    .append("\"><img data-src=\"").append(SITE).append("/wallpapers/thumb/small/th-")
                    .append(w.id).append(".jpg\" src=\"\"><div class=\"thumb-info\"><span class=\"wall-res\">")
                    .append(w.width).append(" x ").append(w.height).append("</span></div></figure></li>\n");
        }
        return html.append("</ul></section></body></html>\n").toString();
    }

    private String wallpaperPage(Wallpaper w) {
        StringBuilder html = new StringBuilder("<html><head><title>Wallpaper ").append(w.id)
                .append("</title></head><body>\n<h3 class=\"showcase-resolution\">")
                .append(w.width).append(" x ").append(w.height).append("</h3>\n<ul id=\"tags\">");
        for (String tag : w.tags) {
            html.append("<li class=\"tag\"><a class=\"tagname\" href=\"").append(SITE).append("/tag/")
                    .append(escape(tag)).append("\">").append(escape(tag)).append("</a></li>");
        }
        String category = w.category.isEmpty() ? ""
                : Character.toUpperCase(w.category.charAt(0)) + w.category.substring(1);
        return html.append("</ul>\n<aside id=\"showcase-sidebar\"><dl>")
                .append("<dt>Uploaded by</dt><dd><a class=\"username\" href=\"").append(SITE).append("/user/")
                .append(escape(w.uploader)).append("\">").append(escape(w.uploader)).append("</a></dd>")
                .append("<dt>Category</dt><dd>").append(escape(category)).append("</dd>")
                .append("<dt>Size</dt><dd>").append(escape(w.fileSize)).append("</dd>")
                .append("<dt>Views</dt><dd>").append(w.views).append("</dd>")
                .append("<dt>Favorites</dt><dd>").append(w.favorites).append("</dd></dl></aside>\n")
                .append("<img id=\"wallpaper\" src=\"").append(SITE).append("/wallpapers/full/wallhaven-")
                .append(w.id).append('.').append(w.format()).append("\" alt=\"\">\n</body></html>\n")
                .toString();
    }

    /** Reads "101"-style flags; a missing or malformed value gives the default. */
    private static boolean[] flags(String value, String fallback) {
        String s = value != null && value.matches("[01]{3}") ? value : fallback;
        return new boolean[] {s.charAt(0) == '1', s.charAt(1) == '1', s.charAt(2) == '1'};
    }

    private static boolean flagged(boolean[] flags, String[] names, String value) {
        for (int i = 0; i < names.length; i++) {
            if (flags[i] && names[i].equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean ratioMatches(String ratio, Wallpaper w) {
        String[] parts = ratio.split("x");
        try {
            return parts.length == 2
                    && (long) w.width * Long.parseLong(parts[1]) == (long) w.height * Long.parseLong(parts[0]);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static List<String> list(String value) {
        List<String> items = new ArrayList<>();
        if (value != null) {
            for (String item : value.split(",")) {
                if (!item.isBlank()) {
                    items.add(item.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return items;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static byte[] image(Color color, int width, int height, String format) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, width, height);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text + "\n");
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
