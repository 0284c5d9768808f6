/*
 * STAND-IN for the app's processing server, which cannot be had here: a JDK HttpServer on
 * 127.0.0.1 answering UploadImageInterface's calls and FileTarget's download (api/FenoPhoto/
 * FenoUpload stores an image, FenoProcessByPath and FenoRetryProcessByPath process a stored one
 * into <folderName>/result.jpg, FenoDownload serves a stored file). Processing really applies
 * crop, the JPEG's EXIF orientation (addInitialRotation), rotation, resize, the brightness/
 * contrast/saturation/hue adjustment and the JPEG quality. Denoise, deblur, HDR, sharpen, red
 * eyes, highlight reduction and auto level (and adjustColor) are NOT rebuilt: their parameters
 * are only echoed back in inputParameters.
 */
package it.synotix.fenophoto.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/** start() it, point the app at baseUrl(), stop() it at the end. */
public class ProcessingServer {

    private final Path storage;
    private final boolean ownStorage;
    private final HttpServer server;

    private final AtomicInteger uploads = new AtomicInteger();
    private final AtomicInteger processes = new AtomicInteger();
    private final AtomicInteger retries = new AtomicInteger();
    private volatile Map<String, String> lastProcessParameters = Map.of();
    private final AtomicInteger failUploads = new AtomicInteger();
    private final AtomicInteger failRetries = new AtomicInteger();
    private final AtomicInteger stallProcesses = new AtomicInteger();
    private volatile long stallMillis;

    private ProcessingServer(Path storage, boolean ownStorage) throws IOException {
        this.storage = storage.toAbsolutePath().normalize();
        this.ownStorage = ownStorage;
        Files.createDirectories(this.storage.resolve("uploads"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool()); // so a stall holds up no other call
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free port, in a fresh temporary folder that stop() deletes. */
    public static ProcessingServer start() throws IOException {
        return new ProcessingServer(Files.createTempDirectory("processing-server"), true);
    }

    /** Starts on a free port, keeping its files in storageDir. */
    public static ProcessingServer start(File storageDir) throws IOException {
        return new ProcessingServer(storageDir.toPath(), false);
    }

    /** "http://127.0.0.1:port" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
        if (ownStorage) {
            try (Stream<Path> files = Files.walk(storage)) {
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException ignored) {
            }
        }
    }

    /** Upload calls received (failed ones included). */
    public int uploads() {
        return uploads.get();
    }

    /** FenoProcessByPath calls received. */
    public int processes() {
        return processes.get();
    }

    /** FenoRetryProcessByPath calls received. */
    public int retries() {
        return retries.get();
    }

    /** The decoded query parameters of the last process or retry call. */
    public Map<String, String> lastProcessParameters() {
        return lastProcessParameters;
    }

    /** The next n uploads are answered with HTTP 500 and nothing is stored. */
    public void failNextUploads(int n) {
        failUploads.set(n);
    }

    /** The next n retry calls are answered with HTTP 500. */
    public void failNextRetries(int n) {
        failRetries.set(n);
    }

    /** The next n process or retry calls wait millis first, so a client's read timeout can fire. */
    public void stallNextProcesses(int n, long millis) {
        stallMillis = millis;
        stallProcesses.set(n);
    }

    private void handle(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        try {
            switch (ex.getRequestURI().getPath()) {
                case "/api/FenoPhoto/FenoUpload" -> upload(ex, query);
                case "/api/FenoPhoto/FenoProcessByPath" -> process(ex, query, processes);
                case "/api/FenoPhoto/FenoRetryProcessByPath" -> process(ex, query, retries);
                case "/api/FenoPhoto/FenoDownload" -> send(ex, 200, "image/jpeg",
                        Files.readAllBytes(existing(parseQuery(query).get("path"))));
                default -> throw new FileNotFoundException("not found");
            }
        } catch (Exception e) {
            try {
                send(ex, e instanceof FileNotFoundException ? 404 : 500, "text/plain",
                        String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
            } catch (IOException clientGone) {
                // e.g. it timed out in a stall
            }
        } finally {
            ex.close();
        }
    }

    private void upload(HttpExchange ex, String query) throws IOException {
        uploads.incrementAndGet();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (failUploads.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            throw new IOException("upload failed");
        }
        // the first line is the delimiter; the file part's data runs from its first blank line to the
        // next delimiter (in ISO-8859-1 every byte is one char)
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Matcher file = Pattern.compile("(?is)[; ]name=\"file\".*?\r\n\r\n(.*?)\r\n"
                + Pattern.quote(text.substring(0, text.indexOf("\r\n")))).matcher(text);
        if (!file.find()) {
            throw new IOException("no multipart file part");
        }
        String stored = "uploads/" + UUID.randomUUID() + ".jpg";
        Files.write(storage.resolve(stored), file.group(1).getBytes(StandardCharsets.ISO_8859_1));
        sendJson(ex, stored, "", query);
    }

    private void process(HttpExchange ex, String query, AtomicInteger counter) throws Exception {
        counter.incrementAndGet();
        Map<String, String> q = parseQuery(query);
        lastProcessParameters = q;
        if (counter == retries && failRetries.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            throw new IOException("retry failed");
        }
        if (stallProcesses.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            Thread.sleep(stallMillis);
        }
        byte[] bytes = Files.readAllBytes(existing(q.get("path")));
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
        // crop, clamped to the image (no overlap: none); the copy is also the RGB that JPEG needs
        Rectangle all = new Rectangle(img.getWidth(), img.getHeight());
        Rectangle r = all.intersection(
                new Rectangle(intOf(q, "xCrop"), intOf(q, "yCrop"), intOf(q, "wCrop"), intOf(q, "hCrop")));
        r = r.isEmpty() ? all : r;
        img = draw(img, r.width, r.height, -r.x, -r.y, all.width, all.height);
        boolean exif = "true".equals(q.get("addInitialRotation"));
        img = rotate(img, intOf(q, "rotation") + (exif ? exifRotation(bytes) : 0));
        if ("true".equals(q.get("resize"))) {
            img = resize(img, intOf(q, "resizeMaxWidth"));
        }
        if ("true".equals(q.get("adjustment"))) {
            adjust(img, intOf(q, "brightness"), floatOf(q, "contrast"), floatOf(q, "saturation"), intOf(q, "hue"));
        }
        String folder = q.getOrDefault("folderName", "").replaceAll("[^A-Za-z0-9._-]", "_");
        if (folder.matches("\\.*|uploads")) {
            folder = "result_" + UUID.randomUUID();
        }
        Files.createDirectories(storage.resolve(folder));
        writeJpeg(img, storage.resolve(folder + "/result.jpg"), intOf(q, "jpegQuality"));
        sendJson(ex, folder + "/result.jpg", folder, query);
    }

    /** A new RGB image w x h with src drawn over white (bilinear) at x, y in sw x sh. */
    private static BufferedImage draw(BufferedImage src, int w, int h, int x, int y, int sw, int sh) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, x, y, sw, sh, Color.WHITE, null);
        g.dispose();
        return out;
    }

    /** Rotates clockwise by degrees, taken to the nearest multiple of 90. */
    static BufferedImage rotate(BufferedImage img, int degrees) {
        int quarters = Math.floorMod(Math.round(degrees / 90f), 4);
        int w = img.getWidth();
        int h = img.getHeight();
        if (quarters == 0) {
            return img;
        }
        BufferedImage out = new BufferedImage(quarters == 2 ? w : h, quarters == 2 ? h : w, img.getType());
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out.setRGB(quarters == 1 ? h - 1 - y : quarters == 2 ? w - 1 - x : y,
                        quarters == 1 ? x : quarters == 2 ? h - 1 - y : w - 1 - x, img.getRGB(x, y));
            }
        }
        return out;
    }

    /** Scales down so the longer side is maxSide, keeping the aspect; smaller images stay. */
    static BufferedImage resize(BufferedImage img, int maxSide) {
        double scale = (double) maxSide / Math.max(img.getWidth(), img.getHeight());
        if (maxSide <= 0 || scale >= 1) {
            return img;
        }
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        // halve while far too big, so each bilinear step samples every pixel
        for (int hw = img.getWidth() / 2, hh = img.getHeight() / 2; hw >= w && hh >= h; hw /= 2, hh /= 2) {
            img = draw(img, hw, hh, 0, 0, hw, hh);
        }
        return draw(img, w, h, 0, 0, w, h);
    }

    /** c = (c - 128) * contrast + 128 + brightness, then l + (c - l) * saturation (l: luma), then hue. */
    static void adjust(BufferedImage img, int brightness, float contrast, float saturation, int hue) {
        float[] hsb = new float[3];
        float[] c = new float[3];
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                for (int i = 0; i < 3; i++) {
                    c[i] = (((rgb >> (16 - 8 * i)) & 0xff) - 128) * contrast + 128 + brightness;
                }
                float l = 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
                int out = 0;
                for (int i = 0; i < 3; i++) {
                    out = (out << 8) | Math.max(0, Math.min(255, Math.round(l + (c[i] - l) * saturation)));
                }
                if (hue % 360 != 0) {
                    Color.RGBtoHSB(out >> 16, (out >> 8) & 0xff, out & 0xff, hsb);
                    out = Color.HSBtoRGB(hsb[0] + (hue % 360) / 360f, hsb[1], hsb[2]);
                }
                img.setRGB(x, y, out);
            }
        }
    }

    /** Writes img as a JPEG of the given quality (1..100; 0 or none is 90). */
    static void writeJpeg(BufferedImage img, Path target, int quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality <= 0 ? 0.9f : Math.min(quality, 100) / 100f);
        Files.deleteIfExists(target);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(target.toFile())) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    /** The clockwise rotation of a JPEG's EXIF orientation tag: 3 = 180, 6 = 90, 8 = 270, else 0. */
    static int exifRotation(byte[] d) {
        ByteBuffer b = ByteBuffer.wrap(d); // big-endian, as JPEG is
        try {
            // the header segments (0xFF, marker, length) from SOI up to the image data (0xDA)
            for (int pos = 2; b.getChar(0) == 0xFFD8 && d[pos] == -1 && d[pos + 1] != (byte) 0xDA;
                    pos += 2 + b.getChar(pos + 2)) {
                if (d[pos + 1] == (byte) 0xE1 && b.getInt(pos + 4) == 0x45786966) { // "Exif"
                    int tiff = pos + 10;
                    b.order(d[tiff] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    int ifd = tiff + b.getInt(tiff + 4);
                    for (int e = ifd + 2; e < ifd + 2 + 12 * b.getChar(ifd); e += 12) {
                        if (b.getChar(e) == 0x0112) {
                            int o = b.getChar(e + 8); // a SHORT in the value field
                            return o == 3 ? 180 : o == 6 ? 90 : o == 8 ? 270 : 0;
                        }
                    }
                    return 0;
                }
            }
        } catch (IndexOutOfBoundsException truncated) {
            // no orientation
        }
        return 0;
    }

    /** A server path to a file under the storage folder, else 404. */
    private Path existing(String serverPath) throws FileNotFoundException {
        try {
            Path p = storage.resolve(String.valueOf(serverPath)).normalize();
            if (serverPath != null && p.startsWith(storage) && Files.isRegularFile(p)) {
                return p;
            }
        } catch (InvalidPathException notAPath) {
            // e.g. a NUL
        }
        throw new FileNotFoundException("unknown path");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
        return q;
    }

    private static String decode(String s) {
        return s == null ? "" : URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static int intOf(Map<String, String> q, String key) {
        return q.containsKey(key) ? Integer.parseInt(q.get(key)) : 0;
    }

    private static float floatOf(Map<String, String> q, String key) {
        return q.containsKey(key) ? Float.parseFloat(q.get(key)) : 1f;
    }

    private static void sendJson(HttpExchange ex, String path, String folderName, String rawQuery) throws IOException {
        send(ex, 200, "application/json", new Gson().toJson(Map.of("path", path, "folderName", folderName,
                "inputParameters", decode(rawQuery))).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }
}
