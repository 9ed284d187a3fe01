// Stand-in for the game's server, which can't be had here: a small HTTP server on 127.0.0.1 that
// speaks WebApi's protocol. The form field code is the Base64URL of the raw-deflated JSON, whose
// HMAC-SHA256 with the API key comes in the header APICODE (uppercase hex); the answer is encoded
// the same way. c=18 answers the password (Pw, hex) of a tag that it knows, c=19 a ReadTicket
// (keeping the request, with its data d, when f is "1"), c=20 a WriteTicket. A wrong APICODE gets
// ResultCode 1, a tag (k) that it does not know ResultCode 2, another command ResultCode 3.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GameServer {
    /** Tag passwords in hex, by k. */
    public final Map<Long, String> passwords = new ConcurrentHashMap<>();
    /** The last kept read (c=19, f "1") of each tag, by k. */
    public final Map<Long, JSONObject> kept = new ConcurrentHashMap<>();
    private final String apiKey;
    private final HttpServer http;

    public GameServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** k is the UID as a number, as WebApi's callers send it. */
    public static long k(byte[] uid) {
        return new BigInteger(1, uid).longValue();
    }

    public void know(byte[] uid, byte[] password) {
        passwords.put(k(uid), String.format("%0" + 2 * password.length + "X", new BigInteger(1, password)));
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] answer;
        try {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
            byte[] json = new InflaterInputStream(new ByteArrayInputStream(
                    Base64.getUrlDecoder().decode(form.substring(form.indexOf('=') + 1))), new Inflater(true))
                    .readAllBytes();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
            String apicode = String.format("%064X", new BigInteger(1, mac.doFinal(json)));
            JSONObject reply = answer(new JSONObject(new String(json, StandardCharsets.UTF_8)),
                    apicode.equals(exchange.getRequestHeaders().getFirst("APICODE")));
            ByteArrayOutputStream packed = new ByteArrayOutputStream();
            try (OutputStream out = new DeflaterOutputStream(packed, new Deflater(Deflater.BEST_COMPRESSION, true))) {
                out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
            }
            answer = Base64.getUrlEncoder().withoutPadding().encode(packed.toByteArray());
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, answer.length);
        exchange.getResponseBody().write(answer);
        exchange.close();
    }

    private JSONObject answer(JSONObject request, boolean signed) throws Exception {
        JSONObject reply = new JSONObject().put("ResultCode", 0).put("ResultDetail", 0);
        long k = request.getLong("k");
        if (!signed) {
            return reply.put("ResultCode", 1);
        }
        if (!passwords.containsKey(k)) {
            return reply.put("ResultCode", 2);
        }
        switch (request.getInt("c")) {
            case 18:
                return reply.put("Pw", passwords.get(k));
            case 19:
                if ("1".equals(request.getString("f"))) {
                    kept.put(k, request);
                }
                return reply.put("ReadTicket", UUID.randomUUID().toString());
            case 20:
                return reply.put("WriteTicket", UUID.randomUUID().toString());
            default:
                return reply.put("ResultCode", 3);
        }
    }
}
