// Stand-in for the push service's HTTP send endpoint (the legacy "fcm/send" URL that FcmRequest and
// FcmSendRequest post to), which cannot be reached from here: a small local HTTP server that accepts
// those posts and records each one (path, Authorization header, JSON body). The start runner and the
// tests start it on 127.0.0.1 and point the app's setting "push_send_url" at url().
package pushservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PushEndpoint {

    /** One post received: the path, the Authorization header and the JSON body. */
    public static final class Post {
        public final String path;
        public final String authorization;
        public final JSONObject body;

        Post(String path, String authorization, JSONObject body) {
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final List<Post> posts = new ArrayList<>();
    private HttpServer server;
    private long messageId;

    /** Starts listening on 127.0.0.1 at a free port. */
    public synchronized PushEndpoint start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** The send URL to put in the setting. */
    public synchronized String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/fcm/send";
    }

    /** A copy of the posts recorded so far, oldest first. */
    public synchronized List<Post> posts() {
        return new ArrayList<>(posts);
    }

    /** A message for a token ("to") is accepted and answered with its id; anything else is a bad request. */
    private void handle(HttpExchange exchange) throws IOException {
        JSONObject body = null;
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            body = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
        } catch (JSONException ignored) {
        }
        String answer;
        int status;
        synchronized (this) {
            // The Authorization header is recorded but never checked, whereas FCM's legacy
            // endpoint answers 401 to a missing or wrong server key; a body with a
            // registration_ids list and no "to" also gets 400 here, though FCM accepts it.
            if ("POST".equals(exchange.getRequestMethod()) && body != null && body.has("to")) {
                posts.add(new Post(exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body));
                status = 200;
                // The answer lacks the multicast_id and canonical_ids fields that the legacy FCM
                // response carries, and message ids here are a running count starting at 1.
                answer = "{\"success\":1,\"failure\":0,\"results\":[{\"message_id\":\"" + (++messageId) + "\"}]}";
            } else {
                status = 400;
                answer = "{\"error\":\"InvalidRequest\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
