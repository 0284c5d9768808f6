/*
 * STAND-IN for the app's processing server, which cannot be had here. It is a small HTTP server
 * (JDK HttpServer, javax.imageio, java.awt.image) on 127.0.0.1 that answers the three calls of
 * UploadImageInterface and the result download of FileTarget:
 *   POST api/FenoPhoto/FenoUpload            stores the uploaded image,
 *   GET  api/FenoPhoto/FenoProcessByPath     processes a stored image into <folderName>/result.jpg,
 *   GET  api/FenoPhoto/FenoRetryProcessByPath the same, counted as a retry,
 *   GET  api/FenoPhoto/FenoDownload          serves a stored file.
 * Processing really applies crop, the JPEG's EXIF orientation (addInitialRotation), rotation,
 * resize, the brightness/contrast/saturation/hue adjustment and the JPEG quality.
 * Denoise, deblur, HDR, sharpen, red eyes, highlight reduction and auto level (and adjustColor)
 * are NOT rebuilt: their parameters are only echoed back in inputParameters.
 */
package it.synotix.fenophoto.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * The stand-in processing server. Start it with {@link #start()}, point the app at
 * {@link #baseUrl()}, and {@link #stop()} it at the end.
 */
public class ProcessingServer {

    private static final String API = "/api/FenoPhoto/";
    private static final String UPLOAD_DIR = "uploads";

    private final Path storage;
    private final boolean ownStorage;
    private HttpServer server;
    private ExecutorService executor;

    private final AtomicInteger uploads = new AtomicInteger();
    private final AtomicInteger processes = new AtomicInteger();
    private final AtomicInteger retries = new AtomicInteger();
    private volatile Map<String, String> lastProcessParameters = Collections.emptyMap();

    // test switches, set only by a test's own call
    private final AtomicInteger failUploads = new AtomicInteger();
    private final AtomicInteger stallProcesses = new AtomicInteger();
    private volatile long stallMillis;

    private ProcessingServer(Path storage, boolean ownStorage) {
        this.storage = storage.toAbsolutePath().normalize();
        this.ownStorage = ownStorage;
    }

    /**
     * Starts a server on a free port of 127.0.0.1 with a fresh temporary storage folder, which
     * {@link #stop()} deletes.
     */
    public static ProcessingServer start() throws IOException {
        ProcessingServer s = new ProcessingServer(Files.createTempDirectory("processing-server"), true);
        s.listen();
        return s;
    }

    /**
     * Starts a server on a free port of 127.0.0.1 that keeps its files in storageDir.
     */
    public static ProcessingServer start(File storageDir) throws IOException {
        Files.createDirectories(storageDir.toPath());
        ProcessingServer s = new ProcessingServer(storageDir.toPath(), false);
        s.listen();
        return s;
    }

    private void listen() throws IOException {
        Files.createDirectories(storage.resolve(UPLOAD_DIR));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        // a cached pool, so a stalled process call never holds up the other calls
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "processing-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** "http://127.0.0.1:port" */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The folder the stored uploads and results are kept in. */
    public File storageDir() {
        return storage.toFile();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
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

    /**
     * The next n process or retry calls wait millis before they are processed and answered, so a
     * client's read timeout can fire.
     */
    public void stallNextProcesses(int n, long millis) {
        stallMillis = millis;
        stallProcesses.set(n);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            if (route.equals(API + "FenoUpload") && method.equals("POST")) {
                upload(ex);
            } else if (route.equals(API + "FenoProcessByPath") && method.equals("GET")) {
                processes.incrementAndGet();
                process(ex);
            } else if (route.equals(API + "FenoRetryProcessByPath") && method.equals("GET")) {
                retries.incrementAndGet();
                process(ex);
            } else if (route.equals(API + "FenoDownload") && method.equals("GET")) {
                download(ex);
            } else {
                sendText(ex, 404, "not found");
            }
        } catch (HttpError e) {
            sendText(ex, e.status, e.getMessage());
        } catch (Exception e) {
            try {
                sendText(ex, 500, "server error: " + e);
            } catch (IOException ignored) {
                // the client has gone (e.g. its read timeout fired during a stall)
            }
        } finally {
            ex.close();
        }
    }

    // ---- upload ----

    private void upload(HttpExchange ex) throws IOException {
        uploads.incrementAndGet();
        byte[] body = readAll(ex.getRequestBody());
        if (takeOne(failUploads)) {
            throw new HttpError(500, "upload failed");
        }
        String boundary = boundaryOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] image = null;
        String fileName = null;
        for (Part part : parseMultipart(body, boundary)) {
            if ("file".equals(part.name)) {
                image = part.data;
                fileName = part.fileName;
            }
        }
        if (image == null || image.length == 0) {
            throw new HttpError(400, "no file part");
        }
        String stored = UPLOAD_DIR + "/" + UUID.randomUUID().toString().replace("-", "") + extensionOf(fileName);
        Files.write(storage.resolve(stored), image);
        sendJson(ex, stored, "", decode(ex.getRequestURI().getRawQuery()));
    }

    private static String extensionOf(String fileName) {
        if (fileName != null) {
            int dot = fileName.lastIndexOf('.');
            String ext = dot < 0 ? "" : fileName.substring(dot).toLowerCase();
            if (ext.matches("\\.[a-z0-9]{1,5}")) {
                return ext;
            }
        }
        return ".jpg";
    }

    /** One part of a multipart body: its form name, its file name if any, and its bytes. */
    static class Part {
        String name;
        String fileName;
        byte[] data;
    }

    static String boundaryOf(String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            throw new HttpError(400, "not a multipart request");
        }
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length()).trim();
                if (b.length() >= 2 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                if (!b.isEmpty()) {
                    return b;
                }
            }
        }
        throw new HttpError(400, "no multipart boundary");
    }

    /**
     * Splits a multipart body on "--boundary" lines; each part is its header lines, an empty
     * line, and its data up to the CRLF before the next delimiter.
     */
    static java.util.List<Part> parseMultipart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlfDelimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        java.util.List<Part> parts = new java.util.ArrayList<>();
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new HttpError(400, "multipart delimiter not found");
        }
        pos += delimiter.length;
        while (true) {
            // "--" right after a delimiter closes the body
            if (pos + 1 < body.length && body[pos] == '-' && body[pos + 1] == '-') {
                break;
            }
            int lineEnd = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (lineEnd < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), lineEnd);
            int next = indexOf(body, crlfDelimiter, lineEnd);
            if (next < 0) {
                throw new HttpError(400, "multipart part not closed");
            }
            Part part = new Part();
            int dataStart;
            if (headersEnd < 0 || headersEnd > next) {
                dataStart = lineEnd + 2; // a part with no headers
            } else {
                String headers = new String(body, lineEnd + 2, headersEnd - lineEnd - 2, StandardCharsets.UTF_8);
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-disposition:")) {
                        part.name = dispositionParam(line, "name");
                        part.fileName = dispositionParam(line, "filename");
                    }
                }
                dataStart = headersEnd + 4;
            }
            part.data = java.util.Arrays.copyOfRange(body, Math.min(dataStart, next), next);
            parts.add(part);
            pos = next + crlfDelimiter.length;
        }
        return parts;
    }

    private static String dispositionParam(String line, String key) {
        for (String param : line.substring(line.indexOf(':') + 1).split(";")) {
            String p = param.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---- process ----

    private void process(HttpExchange ex) throws IOException, InterruptedException {
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> q = parseQuery(rawQuery);
        lastProcessParameters = Collections.unmodifiableMap(q);
        if (takeOne(stallProcesses)) {
            Thread.sleep(stallMillis);
        }
        Path source = resolve(q.get("path"));
        if (source == null || !Files.isRegularFile(source)) {
            throw new HttpError(404, "unknown path");
        }
        byte[] bytes = Files.readAllBytes(source);
        BufferedImage img = toRgb(ImageIO.read(new java.io.ByteArrayInputStream(bytes)));
        if (img == null) {
            throw new HttpError(415, "stored file is not a readable image");
        }

        // crop, in the stored image's pixel coordinates
        int wCrop = intOf(q, "wCrop", 0);
        int hCrop = intOf(q, "hCrop", 0);
        if (wCrop > 0 && hCrop > 0) {
            img = crop(img, intOf(q, "xCrop", 0), intOf(q, "yCrop", 0), wCrop, hCrop);
        }
        // initial rotation from the JPEG's EXIF orientation
        if (boolOf(q, "addInitialRotation")) {
            img = rotate(img, exifRotation(bytes));
        }
        img = rotate(img, intOf(q, "rotation", 0));
        if (boolOf(q, "resize")) {
            img = resize(img, intOf(q, "resizeMaxWidth", 0));
        }
        if (boolOf(q, "adjustment")) {
            adjust(img, intOf(q, "brightness", 0), floatOf(q, "contrast", 1f),
                    floatOf(q, "saturation", 1f), intOf(q, "hue", 0));
        }

        String folder = sanitizeFolder(q.get("folderName"));
        String resultPath = folder + "/result.jpg";
        Path target = resolve(resultPath);
        Files.createDirectories(target.getParent());
        writeJpeg(img, target, intOf(q, "jpegQuality", 90));
        sendJson(ex, resultPath, folder, decode(rawQuery));
    }

    /** A folder name that is one safe path segment: no separators, no "." or "..". */
    static String sanitizeFolder(String name) {
        String s = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        if (s.isEmpty() || s.matches("\\.+") || s.equals(UPLOAD_DIR)) {
            s = "result_" + UUID.randomUUID().toString().replace("-", "");
        }
        return s;
    }

    static BufferedImage toRgb(BufferedImage src) {
        if (src == null || src.getType() == BufferedImage.TYPE_INT_RGB) {
            return src;
        }
        BufferedImage out = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, Color.WHITE, null);
        g.dispose();
        return out;
    }

    /** Crops to the given rectangle clamped to the image; an empty overlap leaves it whole. */
    static BufferedImage crop(BufferedImage img, int x, int y, int w, int h) {
        int x0 = clamp(x, 0, img.getWidth());
        int y0 = clamp(y, 0, img.getHeight());
        int x1 = clamp((int) Math.min((long) x + w, Integer.MAX_VALUE), 0, img.getWidth());
        int y1 = clamp((int) Math.min((long) y + h, Integer.MAX_VALUE), 0, img.getHeight());
        if (x1 <= x0 || y1 <= y0) {
            return img;
        }
        BufferedImage out = new BufferedImage(x1 - x0, y1 - y0, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(img.getSubimage(x0, y0, x1 - x0, y1 - y0), 0, 0, null);
        g.dispose();
        return out;
    }

    /** Rotates clockwise by degrees, taken to the nearest multiple of 90. */
    static BufferedImage rotate(BufferedImage img, int degrees) {
        int quarters = Math.floorMod(Math.round(degrees / 90f), 4);
        if (quarters == 0) {
            return img;
        }
        int w = img.getWidth();
        int h = img.getHeight();
        boolean swap = quarters % 2 == 1;
        BufferedImage out = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = img.getRGB(x, y);
                if (quarters == 1) {
                    out.setRGB(h - 1 - y, x, rgb);
                } else if (quarters == 2) {
                    out.setRGB(w - 1 - x, h - 1 - y, rgb);
                } else {
                    out.setRGB(y, w - 1 - x, rgb);
                }
            }
        }
        return out;
    }

    /** Scales down so the longer side is maxSide, keeping the aspect; smaller images stay. */
    static BufferedImage resize(BufferedImage img, int maxSide) {
        int longer = Math.max(img.getWidth(), img.getHeight());
        if (maxSide <= 0 || longer <= maxSide) {
            return img;
        }
        double scale = (double) maxSide / longer;
        int w = Math.max(1, (int) Math.round(img.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(img.getHeight() * scale));
        // halve first while far too big, so the last bilinear step samples every pixel
        BufferedImage cur = img;
        while (cur.getWidth() / 2 >= w && cur.getHeight() / 2 >= h) {
            cur = scaleTo(cur, cur.getWidth() / 2, cur.getHeight() / 2);
        }
        return scaleTo(cur, w, h);
    }

    private static BufferedImage scaleTo(BufferedImage img, int w, int h) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    /**
     * Per pixel: c1 = (c - 128) * contrast + 128 + brightness; then saturation mixes with the
     * luminance l (0.299/0.587/0.114): l + (c1 - l) * saturation; then the hue is turned by hue
     * degrees in HSB; every channel is clamped to 0..255.
     */
    static void adjust(BufferedImage img, int brightness, float contrast, float saturation, int hue) {
        float hueShift = (hue % 360) / 360f;
        float[] hsb = new float[3];
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                float r = (((rgb >> 16) & 0xff) - 128) * contrast + 128 + brightness;
                float g = (((rgb >> 8) & 0xff) - 128) * contrast + 128 + brightness;
                float b = ((rgb & 0xff) - 128) * contrast + 128 + brightness;
                float l = 0.299f * r + 0.587f * g + 0.114f * b;
                int ri = clamp(Math.round(l + (r - l) * saturation), 0, 255);
                int gi = clamp(Math.round(l + (g - l) * saturation), 0, 255);
                int bi = clamp(Math.round(l + (b - l) * saturation), 0, 255);
                int out = (ri << 16) | (gi << 8) | bi;
                if (hueShift != 0f) {
                    Color.RGBtoHSB(ri, gi, bi, hsb);
                    out = Color.HSBtoRGB(hsb[0] + hueShift, hsb[1], hsb[2]) & 0xffffff;
                }
                img.setRGB(x, y, out);
            }
        }
    }

    static void writeJpeg(BufferedImage img, Path target, int quality) throws IOException {
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(clamp(quality <= 0 ? 90 : quality, 1, 100) / 100f);
        Files.deleteIfExists(target);
        try (ImageOutputStream out = ImageIO.createImageOutputStream(target.toFile())) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(img, null, null), param);
        } finally {
            writer.dispose();
        }
    }

    /**
     * The clockwise rotation asked by the EXIF orientation tag (0x0112) of a JPEG's APP1 Exif
     * segment: 3 = 180, 6 = 90, 8 = 270; anything else, or no tag, is 0.
     */
    static int exifRotation(byte[] jpeg) {
        switch (exifOrientation(jpeg)) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    static int exifOrientation(byte[] d) {
        if (d.length < 4 || (d[0] & 0xff) != 0xFF || (d[1] & 0xff) != 0xD8) {
            return 0;
        }
        int pos = 2;
        while (pos + 4 <= d.length) {
            if ((d[pos] & 0xff) != 0xFF) {
                return 0;
            }
            int marker = d[pos + 1] & 0xff;
            if (marker == 0xFF) { // fill byte
                pos++;
                continue;
            }
            if (marker == 0xDA || marker == 0xD9) { // image data or end: no more headers
                return 0;
            }
            int len = ((d[pos + 2] & 0xff) << 8) | (d[pos + 3] & 0xff);
            int seg = pos + 4;
            if (marker == 0xE1 && seg + 6 <= d.length && new String(d, seg, 6, StandardCharsets.ISO_8859_1).equals("Exif\0\0")) {
                return tiffOrientation(d, seg + 6, Math.min(d.length, pos + 2 + len));
            }
            pos += 2 + len;
        }
        return 0;
    }

    private static int tiffOrientation(byte[] d, int tiff, int end) {
        if (tiff + 8 > end) {
            return 0;
        }
        boolean little;
        if (d[tiff] == 'I' && d[tiff + 1] == 'I') {
            little = true;
        } else if (d[tiff] == 'M' && d[tiff + 1] == 'M') {
            little = false;
        } else {
            return 0;
        }
        if (u16(d, tiff + 2, little) != 42) {
            return 0;
        }
        long ifd = tiff + u32(d, tiff + 4, little);
        if (ifd + 2 > end) {
            return 0;
        }
        int count = u16(d, (int) ifd, little);
        for (int i = 0; i < count; i++) {
            int entry = (int) ifd + 2 + i * 12;
            if (entry + 12 > end) {
                return 0;
            }
            if (u16(d, entry, little) == 0x0112) {
                // a SHORT held in the first two bytes of the value field
                return u16(d, entry + 8, little);
            }
        }
        return 0;
    }

    private static int u16(byte[] d, int at, boolean little) {
        int a = d[at] & 0xff;
        int b = d[at + 1] & 0xff;
        return little ? (b << 8) | a : (a << 8) | b;
    }

    private static long u32(byte[] d, int at, boolean little) {
        long hi = u16(d, at + (little ? 2 : 0), little);
        long lo = u16(d, at + (little ? 0 : 2), little);
        return (hi << 16) | lo;
    }

    // ---- download ----

    private void download(HttpExchange ex) throws IOException {
        Path file = resolve(parseQuery(ex.getRequestURI().getRawQuery()).get("path"));
        if (file == null || !Files.isRegularFile(file)) {
            throw new HttpError(404, "unknown path");
        }
        byte[] bytes = Files.readAllBytes(file);
        ex.getResponseHeaders().set("Content-Type", "image/jpeg");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- helpers ----

    /** A server path resolved under the storage folder, or null when it is empty or escapes. */
    Path resolve(String serverPath) {
        if (serverPath == null || serverPath.isEmpty() || serverPath.startsWith("/") || serverPath.contains("\\")
                || serverPath.indexOf(':') >= 0 || serverPath.indexOf('\0') >= 0) {
            return null;
        }
        for (String segment : serverPath.split("/")) {
            if (segment.equals("..") || segment.equals(".")) {
                return null;
            }
        }
        Path p = storage.resolve(serverPath).normalize();
        return p.startsWith(storage) && !p.equals(storage) ? p : null;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return q;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            q.put(key, value);
        }
        return q;
    }

    private static String decode(String s) {
        if (s == null) {
            return "";
        }
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
            return s;
        }
    }

    private static int intOf(Map<String, String> q, String key, int def) {
        try {
            return q.containsKey(key) ? (int) Math.round(Double.parseDouble(q.get(key).trim())) : def;
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad number for " + key);
        }
    }

    private static float floatOf(Map<String, String> q, String key, float def) {
        try {
            return q.containsKey(key) ? Float.parseFloat(q.get(key).trim()) : def;
        } catch (NumberFormatException e) {
            throw new HttpError(400, "bad number for " + key);
        }
    }

    private static boolean boolOf(Map<String, String> q, String key) {
        return "true".equalsIgnoreCase(q.get(key));
    }

    private static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static boolean takeOne(AtomicInteger counter) {
        return counter.getAndUpdate(n -> n > 0 ? n - 1 : 0) > 0;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, String path, String folderName, String inputParameters) throws IOException {
        String json = "{\"path\":" + quote(path) + ",\"folderName\":" + quote(folderName)
                + ",\"inputParameters\":" + quote(inputParameters) + "}";
        send(ex, 200, "application/json; charset=utf-8", json);
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /** An HTTP error status with a short plain-text message. */
    static class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
