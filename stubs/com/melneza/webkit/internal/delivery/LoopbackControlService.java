/*
 * Stand-in for the kernel control service that KernelDeliveryConfig.getControlServiceUrl() names,
 * which cannot be had here. It listens on 127.0.0.1 at a port chosen at start, acknowledges the
 * reports DeliveryClient sends by echoing their id, keeps every update request, and answers one with
 * the archive offered through offer(), served from the same server.
 */
package com.melneza.webkit.internal.delivery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LoopbackControlService implements AutoCloseable {
    private final HttpServer server;
    private final List<JSONObject> updateRequests = new ArrayList<>();
    private byte[] archive;
    private String archiveBuildId;

    public LoopbackControlService() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/reports", this::onReport);
        server.createContext("/updates", this::onUpdateRequest);
        server.createContext("/archive", this::onArchive);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Offers this archive, named buildId, to every later update request. */
    public synchronized void offer(byte[] archive, String buildId) {
        this.archive = archive.clone();
        this.archiveBuildId = buildId;
    }

    public synchronized List<JSONObject> getUpdateRequests() {
        return new ArrayList<>(updateRequests);
    }

    private void onReport(HttpExchange exchange) throws IOException {
        try {
            JSONObject report = readJson(exchange);
            respond(exchange, HttpURLConnection.HTTP_OK, new JSONObject().put(DeliveryCache.REPORT_ID, report.optString(DeliveryCache.REPORT_ID)));
        } catch (Exception e) {
            respond(exchange, HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject());
        }
    }

    private void onUpdateRequest(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = readJson(exchange);
            JSONObject answer = new JSONObject().put("operationId", request.optString("operationId"));
            synchronized (this) {
                updateRequests.add(request);
                if (archive != null) {
                    answer.put("archiveUrl", getUrl() + "/archive").put("size", archive.length)
                            .put("buildId", archiveBuildId);
                }
            }
            respond(exchange, HttpURLConnection.HTTP_OK, answer);
        } catch (Exception e) {
            respond(exchange, HttpURLConnection.HTTP_BAD_REQUEST, new JSONObject());
        }
    }

    private void onArchive(HttpExchange exchange) throws IOException {
        byte[] body;
        synchronized (this) {
            body = archive;
        }
        if (body == null) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject readJson(HttpExchange exchange) throws Exception {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static void respond(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
