// Stand-in for the trip sync server behind TravelTrackingModule's syncUrl (see README): a small
// HTTP server on 127.0.0.1 that keeps the points it receives per travel_id.
package com.elrimex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncBackendServer {
    private final HttpServer server;
    private final Map<String, List<JSONObject>> pointsByTravelId = new HashMap<>();

    /** Starts on a free port. */
    public SyncBackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/travel/points";
    }

    /** The points received for a trip, in the order they came. */
    public synchronized List<JSONObject> getPoints(String travelId) {
        return new ArrayList<>(pointsByTravelId.getOrDefault(travelId, new ArrayList<>()));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String answer;
        try {
            JSONObject body = new JSONObject(
                new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String travelId = body.getString("travel_id");
            JSONArray points = body.getJSONArray("points");
            int held;
            synchronized (this) {
                List<JSONObject> kept = pointsByTravelId.computeIfAbsent(travelId, k -> new ArrayList<>());
                for (int i = 0; i < points.length(); i++) kept.add(points.getJSONObject(i));
                held = kept.size();
            }
            status = 200;
            answer = new JSONObject().put("travel_id", travelId).put("points_count", held).toString();
        } catch (Exception e) {
            status = 400;
            answer = "{\"error\":\"unreadable body\"}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
