// Stand-in for the settings-link recommendation server: answers the link list from a directory's items.json and serves its files.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SettingLinkServer {

    private static final String LIST_PATH = "/ytkapplicaton/angetTuiJianList";
    private static final String FILES_PREFIX = "/files/";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer server;
    private final ExecutorService executor;
    private final File directory;

    private SettingLinkServer(HttpServer server, ExecutorService executor, File directory) {
        this.server = server;
        this.executor = executor;
        this.directory = directory;
    }

    public static SettingLinkServer start(File directory, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "setting-link-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        SettingLinkServer stub = new SettingLinkServer(server, executor, directory);
        server.createContext("/", stub::handle);
        server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Base URL with a trailing slash, as the app's Retrofit base URL expects. */
    public String url() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain; charset=utf-8", "method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if (LIST_PATH.equals(path)) {
                sendList(exchange);
            } else if (path.startsWith(FILES_PREFIX)) {
                sendFile(exchange, path.substring(FILES_PREFIX.length()));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", "internal error".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void sendList(HttpExchange exchange) throws IOException {
        JsonArray data = new JsonArray();
        File items = new File(directory, "items.json");
        if (items.isFile()) {
            String text = new String(Files.readAllBytes(items.toPath()), StandardCharsets.UTF_8);
            JsonArray read = GSON.fromJson(text, JsonArray.class);
            data = read == null ? new JsonArray() : read;
            for (JsonElement item : data) {
                if (item.isJsonObject()) {
                    localize(item.getAsJsonObject(), "url");
                    localize(item.getAsJsonObject(), "imageUrl");
                }
            }
        }
        JsonObject body = new JsonObject();
        body.addProperty("code", 0);
        body.add("data", data);
        send(exchange, 200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    /** A bare file name (no scheme) becomes this server's URL for that file. */
    private void localize(JsonObject item, String field) throws UnsupportedEncodingException {
        JsonElement value = item.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return;
        }
        String name = value.getAsString();
        if (name.isEmpty() || name.matches("^[A-Za-z][A-Za-z0-9+.-]*:.*")) {
            return;
        }
        item.add(field, new JsonPrimitive(url() + "files/" + URLEncoder.encode(name, "UTF-8").replace("+", "%20")));
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = new File(directory, name);
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..") || !file.isFile()) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(name), Files.readAllBytes(file.toPath()));
    }

    private static String contentType(String name) {
        int dot = name.lastIndexOf('.');
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "apk":
                return "application/vnd.android.package-archive";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "json":
                return "application/json; charset=utf-8";
            case "txt":
                return "text/plain; charset=utf-8";
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            default:
                return "application/octet-stream";
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
