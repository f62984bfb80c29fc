/*
 * Stand-in for the GPC server and the download servers behind it, which can't be had. JDK only;
 * by hand: java stubs/com/lecloud/common/gpc/GpcStandInServer.java PORT VIDEO_DIR
 * Answers are computed from VIDEO_DIR: a folder per vu, holding one file per rate named by its
 * GPC media key (low, high, super, yuanhua), an optional file "name" with the video's name, and a
 * file "nodownload" that forbids the download. A folder with no rate file gets no media.
 */
package com.lecloud.common.gpc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public class GpcStandInServer {

    private static final String[] KEYS = {"low", "high", "super", "yuanhua"};

    private static final String[] RATES = {"标清", "高清", "超清", "原画"};

    /**
     * Serves on 127.0.0.1; port 0 takes a free one. The GPC address is http://127.0.0.1:PORT/gpc.
     */
    public static HttpServer start(int port, File videoDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> gpc(exchange, videoDir));
        server.createContext("/schedule", exchange -> schedule(exchange, videoDir));
        server.createContext("/file/", exchange -> file(exchange, videoDir));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("GPC address: http://127.0.0.1:" + server.getAddress().getPort() + "/gpc");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), UTF_8), URLDecoder.decode(pair.substring(eq + 1), UTF_8));
            }
        }
        return query;
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static void gpc(HttpExchange exchange, File videoDir) throws IOException {
        Map<String, String> query = query(exchange);
        long now = System.currentTimeMillis() / 1000;
        String tm = query.getOrDefault("tm", "");
        String vu = query.getOrDefault("vu", "");
        File dir = new File(videoDir, vu);
        String json;
        if (!tm.matches("\\d{1,18}") || Math.abs(Long.parseLong(tm) - now) > 60) {
            json = "{\"code\":10071,\"timestamp\":\"" + now + "\",\"message\":\"timestamp expired\"}";
        } else if (vu.isEmpty() || !dir.isDirectory()) {
            json = "{\"code\":10001,\"message\":" + quote("no video " + vu) + "}";
        } else {
            File nameFile = new File(dir, "name");
            String name = nameFile.isFile() ? Files.readString(nameFile.toPath()).trim() : vu + ".mp4";
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            StringBuilder media = new StringBuilder();
            for (int i = 0; i < KEYS.length; i++) {
                if (new File(dir, KEYS[i]).isFile()) {
                    String url = host + "/schedule?vu=" + URLEncoder.encode(vu, UTF_8) + "&rate=" + KEYS[i];
                    media.append(media.length() == 0 ? "" : ",").append(quote(KEYS[i])).append(":{\"definition\":").append(quote(RATES[i]))
                            .append(",\"play_url\":{\"main_url\":").append(quote(Base64.getEncoder().encodeToString(url.getBytes(UTF_8)))).append("}}");
                }
            }
            json = "{\"code\":0,\"data\":{\"video_info\":{\"video_id\":" + Math.abs(vu.hashCode()) + ",\"video_name\":" + quote(name)
                    + ",\"isdownload\":" + (new File(dir, "nodownload").exists() ? 0 : 1) + (media.length() == 0 ? "" : ",\"media\":{" + media + "}") + "}}}";
        }
        send(exchange, 200, json.getBytes(UTF_8));
    }

    private static void schedule(HttpExchange exchange, File videoDir) throws IOException {
        Map<String, String> query = query(exchange);
        String vu = query.getOrDefault("vu", "");
        String key = query.getOrDefault("rate", "");
        if (vu.isEmpty() || key.isEmpty() || !new File(new File(videoDir, vu), key).isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        String location = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/file/" + URLEncoder.encode(vu, UTF_8) + "/" + key;
        send(exchange, 200, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><location>" + location + "</location></root>").getBytes(UTF_8));
    }

    /**
     * /file/VU/KEY: the bytes; with "Range: bytes=N-", 206 and the rest from N.
     */
    private static void file(HttpExchange exchange, File videoDir) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File file = parts.length == 4 ? new File(new File(videoDir, parts[2]), parts[3]) : videoDir;
        if (!file.isFile()) {
            send(exchange, 404, new byte[0]);
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d{1,9}-")) {
            int from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), bytes.length);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
            send(exchange, 206, Arrays.copyOfRange(bytes, from, bytes.length));
        } else {
            send(exchange, 200, bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
