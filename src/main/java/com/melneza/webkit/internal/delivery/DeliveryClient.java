/*
 * Sends JSON to the control service and reads its JSON answer. send posts queued reports and
 * fetchUpdate posts update requests, both through one POST routine that turns every answer, error
 * statuses included, into a Response. The caller decides what a status means;
 * DeliveryCache.completeReport, for one, drops a report only on 2xx.
 */
package com.melneza.webkit.internal.delivery;

import com.melneza.webkit.KernelDeliveryConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Talks JSON over HTTP to the control service that the delivery config names. */
final class DeliveryClient {
    private final String serviceUrl;

    DeliveryClient(KernelDeliveryConfig config) {
        this.serviceUrl = config.getControlServiceUrl();
    }

    /** What the client sends to ask for a kernel update. */
    static final class DeliveryRequest {
        final JSONObject body;

        DeliveryRequest(JSONObject body) {
            this.body = body;
        }
    }

    /** The HTTP status, the JSON body (empty when none came) and the status line's message. */
    static final class Response {
        final int status;
        final JSONObject body;
        final String detail;

        Response(int status, JSONObject body, String detail) {
            this.status = status;
            this.body = body;
            this.detail = detail;
        }
    }

    Response send(JSONObject report) throws Exception {
        return post("/reports", report);
    }

    Response fetchUpdate(DeliveryRequest request) throws Exception {
        return post("/updates", request.body);
    }

    private Response post(String path, JSONObject body) throws Exception {
        // The path is appended to the configured address as plain text, so an address that ends in
        // a slash gives a doubled slash before the path.
        HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl + path).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above come through the error stream, which may be null; the body
            // then stays empty instead of the read failing.
            InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (stream != null) {
                try (InputStream in = stream) {
                    // The answer is read with a cap of 1 << 20, that is 1 MiB.
                    bytes.write(KernelInstaller.readLimited(in, 1 << 20));
                }
            }
            String text = bytes.toString(StandardCharsets.UTF_8.name()).trim();
            // An empty or blank answer becomes an empty object, while any other text that is not a
            // JSON object makes the JSONObject constructor throw, and post fails.
            return new Response(status, text.isEmpty() ? new JSONObject() : new JSONObject(text),
                    connection.getResponseMessage());
        } finally {
            // Runs whether the answer parsed or the call threw, so each call closes its
            // connection.
            connection.disconnect();
        }
    }
}
