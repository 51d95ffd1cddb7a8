/*
 * Stand-in for the web app's server and its push communicator, which can't be had here. It serves
 * the files under ROOT (GET and POST alike, the query ignored) and, at /mitalor/Communicator, takes
 * the app's push settings Message (type 5001), keeps each device's latest settings in memory and
 * answers a Message of type 5002 that says what it stored; a request it can't read gets type 5009
 * and a body that says why. JDK only:
 *   java stubs/server/WebAppServer.java PORT ROOT
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAppServer {

    private static final Pattern TYPE = Pattern.compile("\"type\"\\s*:\\s*\"?(\\d+)");
    private static final Pattern BODY = Pattern.compile("\"body\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern PARAMETER = Pattern.compile("\\{\"(\\w+)\"\\s*:\\s*(?:\"([^\"]*)\"|(-?\\d+))\\}");

    private final HttpServer server;
    private final Path root;
    private final Map<String, Map<String, String>> settingsByDevice = new ConcurrentHashMap<>();

    public WebAppServer(int port, Path root) throws IOException {
        this.root = root.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/mitalor/Communicator", this::communicate);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (file.startsWith(root) && Files.isRegularFile(file)) {
            reply(exchange, 200, "text/plain; charset=utf-8", Files.readAllBytes(file));
        } else {
            reply(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void communicate(HttpExchange exchange) throws IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String answer;
        try {
            answer = message(5002, store(request));
        } catch (IllegalArgumentException e) {
            answer = message(5009, e.getMessage());
        }
        reply(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Reads an LWLRequest Message and returns what it now holds for that device. */
    String store(String request) {
        Matcher type = TYPE.matcher(request);
        if (!type.find() || !type.group(1).equals("5001")) {
            throw new IllegalArgumentException("Not a push settings message (type 5001)");
        }
        Matcher body = BODY.matcher(request);
        if (!body.find()) {
            throw new IllegalArgumentException("The message has no body");
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        Matcher parameter = PARAMETER.matcher(body.group(1).replace("\\\"", "\"").replace("\\\\", "\\"));
        while (parameter.find()) {
            parameters.put(parameter.group(1), parameter.group(2) != null ? parameter.group(2) : parameter.group(3));
        }
        String uid = parameters.remove("uid");
        if (uid == null || uid.isEmpty() || !parameters.containsKey("platform") || !parameters.containsKey("app")) {
            throw new IllegalArgumentException("The LWLRequest lacks uid, platform or app");
        }
        parameters.remove("stub");
        Map<String, String> settings = settingsByDevice.computeIfAbsent(uid, key -> new ConcurrentHashMap<>());
        settings.putAll(parameters);
        String channels = settings.getOrDefault("pnsmsgfilter", "").replaceAll("[{}\\[\\]']", "").replace("channels:", "");
        return "Stored for " + uid + ": push " + ("1".equals(settings.get("pnsflag")) ? "on" : "off")
                + ", token " + settings.getOrDefault("pnstoken", "none")
                + ", channels " + (channels.isEmpty() ? "none" : channels.replace(",", ", "));
    }

    private static String message(int type, String body) {
        return "{\"Message\":{\"type\":" + type + ",\"body\":\"" + body.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}}";
    }

    private static void reply(HttpExchange exchange, int status, String contentType, byte[] content) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, content.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(content);
        }
    }

    public static void main(String[] args) throws IOException {
        WebAppServer server = new WebAppServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Serving " + server.root + " on http://127.0.0.1:" + server.getPort());
    }
}
