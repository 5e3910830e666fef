/*
 * Stand-in for the game server (api.game-host.example), a game's server that can't be had here; it is
 * not compiled into the app. java GameServer.java DIR [ACTIVE_CHANNELS, comma-separated; default toutiao]
 * Serves HTTPS on 127.0.0.1:443 with a certificate for the host that keytool makes at each start
 * (DIR/standin.p12, password changeit), and answers {"code": 0, "msg": "ok", "data": ...}:
 *   POST /v1/device/upload     keeps each device_info it gets, a line each, in DIR/device_uploads.txt
 *   GET  /v1/channel/active    data: whether the channel parameter names an active channel
 *   POST /v1/order/sdk/report  data: {"money": what order_num was paid, 0 until it is paid}
 *   POST /standin/order/paid   order_num, money: marks the order paid, as the payment server would
 */
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.*;

public class GameServer {
    static final String HOST = "api.game-host.example";
    static final Map<String, Double> paid = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]).toAbsolutePath();
        Set<String> active = Set.of((args.length > 1 ? args[1] : "toutiao").split(","));
        Path keystore = dir.resolve("standin.p12");
        Files.createDirectories(dir);
        Files.deleteIfExists(keystore);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
            "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
            "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = Files.newInputStream(keystore)) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ex -> {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            p.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String path = ex.getRequestURI().getPath();
            System.out.println(ex.getRequestMethod() + " " + path + " " + p);
            String data;
            switch (path) {
                case "/v1/device/upload":
                    Files.writeString(dir.resolve("device_uploads.txt"), p.get("device_info") + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    data = "true";
                    break;
                case "/v1/channel/active":
                    data = String.valueOf(active.contains(p.get("channel")));
                    break;
                case "/v1/order/sdk/report":
                    data = "{\"money\":" + paid.getOrDefault(p.get("order_num"), 0.0) + "}";
                    break;
                case "/standin/order/paid":
                    paid.put(p.get("order_num"), Double.parseDouble(p.get("money")));
                    data = "true";
                    break;
                default:
                    reply(ex, 404, "{\"code\":404,\"msg\":\"not found\"}");
                    return;
            }
            reply(ex, 200, "{\"code\":0,\"msg\":\"ok\",\"data\":" + data + "}");
        });
        server.start();
        System.out.println("READY " + HOST + " active channels " + active);
    }

    static Map<String, String> form(String text) {
        Map<String, String> params = new HashMap<>();
        if (text == null || text.isEmpty()) return params;
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(out); }
    }
}
