// Stand-in for the app's content server (the PHP endpoints under /api/v2/ on the hosts that
// AppConfig.serverUrl points here). Every answer is computed from the data folder stubs/server/data:
// catalog.json (rubrics as in assets/data.json without the measured fields, and recommendation
// groups), text/<id>.html (the texts that differ from the app's bundled ones; the others are read
// from src/main/assets/prayers/text) and audio/<id>.mp3. Sizes and audio lengths are measured
// from the files.
package contentserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class ContentServer {
    /** The salt of the audio key: RestClient.SERVER_TIME_HASH. */
    static final String SALT = "YOUR_AUTH_SALT";
    /** How many minutes a served date keeps its audio key valid. */
    static final int KEY_MINUTES = 5;
    /** Matching prayers shown inline per library in a global search. */
    static final int PREVIEW = 2;

    private static final Pattern WORD = Pattern.compile("<a id=\"w(\\d+)\">(.*?)</a>");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final HttpServer server;
    private final Path data;

    private ContentServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) over stubs/server/data. */
    public static ContentServer start(int port) throws IOException {
        return start(port, Paths.get("stubs", "server", "data"));
    }

    public static ContentServer start(int port, Path data) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ContentServer content = new ContentServer(http, data);
        http.createContext("/", content::handle);
        http.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "ContentServer");
            thread.setDaemon(true);
            return thread;
        }));
        http.start();
        return content;
    }

    /** The base URL, http://127.0.0.1:port, to give as the system property content.server. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ContentServer content = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(content.url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String path = exchange.getRequestURI().getPath().replaceFirst("^/api/v2/", "");
            switch (path) {
                case "libraries.php": sendJson(exchange, envelope(catalog().getAsJsonArray("rubrics"))); break;
                case "recomendations.php": sendJson(exchange, envelope(catalog().getAsJsonArray("recommendations"))); break;
                case "getdate.php": sendJson(exchange, new JsonPrimitive(minutes())); break;
                case "prayer.php": prayer(exchange, query.get("id")); break;
                case "audio.php": audio(exchange, query.get("authkey"), query.get("id")); break;
                case "methods/search.php": search(exchange, query.get("searchString"), query.get("libraryID")); break;
                case "picture.php": picture(exchange, query.get("level"), query.get("id")); break;
                default: send(exchange, 404, "text/plain", "No such endpoint".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Each parameter arrives twice, first as the literal [name]: the last real value wins. */
    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String value = URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            if (!value.matches("\\[[A-Za-z]+\\]")) values.put(pair.substring(0, eq), value);
        }
        return values;
    }

    /** The catalogue with textSize, audioSize and audioLength of every element measured from its files. */
    JsonObject catalog() throws IOException {
        JsonObject catalog = JsonParser.parseString(Files.readString(data.resolve("catalog.json"))).getAsJsonObject();
        for (JsonElement rubric : catalog.getAsJsonArray("rubrics")) {
            for (JsonElement library : rubric.getAsJsonObject().getAsJsonArray("collections")) {
                for (JsonElement element : library.getAsJsonObject().getAsJsonArray("elements")) {
                    JsonObject prayer = element.getAsJsonObject();
                    Path text = textFile(prayer.get("id").getAsString());
                    Path audio = audioFile(prayer.get("id").getAsString());
                    prayer.addProperty("textSize", Files.exists(text) ? Files.size(text) : 0);
                    prayer.addProperty("audioSize", Files.exists(audio) ? Files.size(audio) : 0);
                    prayer.addProperty("audioLength", Files.exists(audio) ? Math.round(mp3Seconds(Files.readAllBytes(audio))) : 0);
                }
            }
        }
        return catalog;
    }

    private Path textFile(String id) {
        String name = id.replaceAll("\\D", "") + ".html";
        Path text = data.resolve("text").resolve(name);
        return Files.exists(text) ? text : Paths.get("src", "main", "assets", "prayers", "text", name);
    }

    private Path audioFile(String id) {
        return data.resolve("audio").resolve(id.replaceAll("\\D", "") + ".mp3");
    }

    private void prayer(HttpExchange exchange, String id) throws IOException {
        Path text = textFile(String.valueOf(id));
        if (id == null || !Files.exists(text)) {
            send(exchange, 404, "text/plain", ("No text for " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(text));
    }

    /** The date the client hashes: minutes since the epoch. */
    static long minutes() {
        return System.currentTimeMillis() / 60000;
    }

    /** The key RestClient.buildAudioUrl computes: lowercase hex MD5 of the salt and the date. */
    static String authKey(long date) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest((SALT + date).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void audio(HttpExchange exchange, String key, String id) throws IOException {
        boolean valid = false;
        for (long date = minutes(); date > minutes() - KEY_MINUTES && !valid; date--) {
            valid = authKey(date).equals(key);
        }
        if (!valid) {
            send(exchange, 403, "text/plain", "Bad authkey".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path audio = audioFile(String.valueOf(id));
        if (id == null || !Files.exists(audio)) {
            send(exchange, 404, "text/plain", ("No audio for " + id).getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] bytes = Files.readAllBytes(audio);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (m == null || !m.matches()) {
            send(exchange, 200, "audio/mpeg", bytes);
            return;
        }
        int from = Integer.parseInt(m.group(1));
        int to = m.group(2).isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(m.group(2)), bytes.length - 1);
        if (from > to) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
        send(exchange, 206, "audio/mpeg", java.util.Arrays.copyOfRange(bytes, from, to + 1));
    }

    /**
     * A prayer matches when the query is in its words (stress marks dropped, any case) or, failing
     * that, in its title. Global: per library of every rubric but 1, the number of matching prayers
     * and the first PREVIEW of them, plus libraries whose title matches; with libraryID: every
     * matching prayer of that library, in catalogue order.
     */
    private void search(HttpExchange exchange, String searchString, String libraryId) throws IOException {
        String q = plain(searchString == null ? "" : searchString).trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        for (JsonElement r : catalog().getAsJsonArray("rubrics")) {
            JsonObject rubric = r.getAsJsonObject();
            for (JsonElement l : rubric.getAsJsonArray("collections")) {
                JsonObject library = l.getAsJsonObject();
                boolean wanted = libraryId == null ? rubric.get("id").getAsLong() != 1
                        : library.get("id").getAsString().equals(libraryId);
                if (!wanted || q.isEmpty()) continue;
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement element : library.getAsJsonArray("elements")) {
                    JsonObject hit = match(element.getAsJsonObject(), q);
                    if (hit != null) found.add(hit);
                }
                if (libraryId != null) {
                    found.forEach(results::add);
                } else if (!found.isEmpty() || plain(library.get("title").getAsString()).toLowerCase(Locale.ROOT).contains(q)) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("collectionId", library.get("id").getAsLong());
                    entry.addProperty("allResultsCount", found.size());
                    JsonArray preview = new JsonArray();
                    found.stream().limit(PREVIEW).forEach(preview::add);
                    entry.add("elements", preview);
                    results.add(entry);
                }
            }
        }
        sendJson(exchange, envelope(results));
    }

    /** A PrayerFoundResponse for the prayer, or null when it does not match q. */
    private JsonObject match(JsonObject prayer, String q) throws IOException {
        if (prayer.get("is_group").getAsInt() > 0) return null;
        Path file = textFile(prayer.get("id").getAsString());
        StringBuilder text = new StringBuilder();
        List<Integer> starts = new ArrayList<>();
        List<Integer> numbers = new ArrayList<>();
        if (Files.exists(file)) {
            Matcher word = WORD.matcher(Files.readString(file));
            while (word.find()) {
                if (text.length() > 0) text.append(' ');
                starts.add(text.length());
                numbers.add(Integer.parseInt(word.group(1)));
                text.append(plain(word.group(2).replaceAll("<[^>]*>", "")));
            }
        }
        String lower = text.toString().toLowerCase(Locale.ROOT);
        int first = lower.indexOf(q);
        int count = 0;
        for (int at = first; at >= 0; at = lower.indexOf(q, at + q.length())) count++;
        String title = plain(prayer.get("title").getAsString());
        String context;
        int wordIndex = 1;
        if (first >= 0) {
            int from = Math.max(0, first - 30);
            if (from > 0) from = Math.min(first, text.indexOf(" ", from) + 1);
            int to = Math.min(text.length(), from + 80);
            if (to < text.length() && text.lastIndexOf(" ", to) > first + q.length()) to = text.lastIndexOf(" ", to);
            context = text.substring(from, Math.max(to, Math.min(text.length(), first + q.length())));
            for (int i = 0; i < starts.size() && starts.get(i) <= first; i++) wordIndex = numbers.get(i);
        } else if (title.toLowerCase(Locale.ROOT).contains(q)) {
            context = title;
            count = 1;
        } else {
            return null;
        }
        JsonObject hit = new JsonObject();
        hit.addProperty("elementID", prayer.get("id").getAsLong());
        hit.addProperty("context", context);
        hit.addProperty("wordIndex", wordIndex);
        hit.addProperty("allContextCount", count);
        return hit;
    }

    /** Drops the combining stress mark U+0301, keeping й and ё. */
    static String plain(String s) {
        return s.replace("\u0301", "");
    }

    /** A 64x64 PNG in the rubric's colours: level 1 = rubric id, level 2 = library id. */
    private void picture(HttpExchange exchange, String level, String id) throws IOException {
        for (JsonElement r : catalog().getAsJsonArray("rubrics")) {
            JsonObject rubric = r.getAsJsonObject();
            boolean isRubric = "1".equals(level) && rubric.get("id").getAsString().equals(id);
            boolean isLibrary = false;
            for (JsonElement l : rubric.getAsJsonArray("collections")) {
                isLibrary |= "2".equals(level) && l.getAsJsonObject().get("id").getAsString().equals(id);
            }
            if (!isRubric && !isLibrary) continue;
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(rgb(rubric.get("colorBackground").getAsString())));
            g.fillRect(0, 0, 64, 64);
            g.setColor(new Color(rgb(rubric.get("colorText").getAsString())));
            g.fillRect(8, isLibrary ? 40 : 28, 48, 8);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            send(exchange, 200, "image/png", png.toByteArray());
            return;
        }
        send(exchange, 404, "text/plain", ("No picture for level " + level + " id " + id).getBytes(StandardCharsets.UTF_8));
    }

    /** The RGB part of a catalogue colour (hex without #, 6 or 8 digits). */
    private static int rgb(String hex) {
        return Integer.parseInt(hex.substring(hex.length() - 6), 16);
    }

    /** Length in seconds of an MPEG audio layer III file, by walking its frame headers. */
    static double mp3Seconds(byte[] b) {
        int[] kbps1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] kbps2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int[] rates = {44100, 48000, 32000};
        int i = 0;
        if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
            i = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        }
        double seconds = 0;
        while (i + 4 <= b.length) {
            int h = (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff);
            int version = h >> 19 & 3, layer = h >> 17 & 3, bitrate = h >> 12 & 15, rate = h >> 10 & 3;
            if ((h & 0xFFE00000) != 0xFFE00000 || version == 1 || layer != 1 || bitrate == 0 || bitrate == 15 || rate == 3) {
                i++;
                continue;
            }
            int hz = rates[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int samples = version == 3 ? 1152 : 576;
            int kbps = (version == 3 ? kbps1 : kbps2)[bitrate];
            seconds += (double) samples / hz;
            i += samples / 8 * kbps * 1000 / hz + (h >> 9 & 1);
        }
        return seconds;
    }

    private static JsonObject envelope(JsonArray data) {
        JsonObject envelope = new JsonObject();
        envelope.add("data", data);
        envelope.addProperty("status", "OK");
        envelope.addProperty("code", "200");
        return envelope;
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        send(exchange, 200, "application/json; charset=utf-8", new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
