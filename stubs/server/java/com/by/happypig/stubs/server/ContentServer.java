package com.by.happypig.stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's content servers (http://resource.example/, http://resource.vendor.example/,
 * http://feedback.example): the JDK's HTTP server on 127.0.0.1, reached by the app as an HTTP proxy
 * (JVM settings http.proxyHost / http.proxyPort), so it answers requests whose target is the full URL.
 * It serves the data files in stubs/server/data (the blessings, with "{today}" filled with today's
 * date; the app's version; the story list, the same for every day), a short silent MP3 for any
 * happydog/audio/*.mp3, and keeps each feedback form posted to /feedback (in memory and in
 * target/feedback.txt).
 */
public class ContentServer {

    private static ContentServer running;

    private final HttpServer http;
    private final File data;
    private final Map<String, String> replaced = new ConcurrentHashMap<>();
    private final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());

    public ContentServer(File data) throws IOException {
        this.data = data;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the server once per JVM (data in stubs/server/data, or -Dcontent.data). */
    public static synchronized ContentServer start() throws IOException {
        if (running == null) {
            running = new ContentServer(new File(System.getProperty("content.data", "stubs/server/data")));
        }
        return running;
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = args.length > 0 ? new ContentServer(new File(args[0])) : start();
        System.out.println("Content server on 127.0.0.1:" + server.port()
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port() + ")");
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Sends this JVM's HTTP to the server. */
    public ContentServer useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
        System.setProperty("http.nonProxyHosts", "localhost|127.*|[::1]");
        return this;
    }

    /** Serves body for path (e.g. "happydog/version.json") instead of its data file, until reset. */
    public void replace(String path, String body) {
        replaced.put(path, body);
    }

    public void reset() {
        replaced.clear();
        feedback.clear();
    }

    /** The feedback forms posted so far, oldest first. */
    public List<Map<String, String>> feedback() {
        synchronized (feedback) {
            return new ArrayList<>(feedback);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        try {
            if (exchange.getRequestMethod().equals("POST") && path.equals("feedback")) {
                keepFeedback(readAll(exchange.getRequestBody()));
                send(exchange, 200, "application/json", "{\"rc\": 200}".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("happydog/audio/") && path.endsWith(".mp3")) {
                send(exchange, 200, "audio/mpeg", silentMp3());
            } else {
                String body = json(path);
                if (body == null) {
                    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private String json(String path) throws IOException {
        if (replaced.containsKey(path)) {
            return replaced.get(path);
        }
        String file = path.matches("happydog/story/\\d+\\.json") ? "happydog/story.json" : path;
        File f = new File(data, file);
        if (!path.endsWith(".json") || !f.isFile()) {
            return null;
        }
        String today = new SimpleDateFormat("yyyy.MM.dd").format(new Date());
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{today}", today);
    }

    private void keepFeedback(String form) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        feedback.add(fields);
        File log = new File("target", "feedback.txt");
        log.getParentFile().mkdirs();
        try (Writer w = new FileWriter(log, true)) {
            w.write(new Date() + " " + fields + "\n");
        }
    }

    /** Ten MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz) of silence: about a quarter second. */
    private static byte[] silentMp3() {
        byte[] mp3 = new byte[10 * 417];
        for (int i = 0; i < mp3.length; i += 417) {
            mp3[i] = (byte) 0xFF;
            mp3[i + 1] = (byte) 0xFB;
            mp3[i + 2] = (byte) 0x90;
            mp3[i + 3] = (byte) 0x64;
        }
        return mp3;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
