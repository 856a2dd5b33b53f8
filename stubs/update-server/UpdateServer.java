// Stand-in for the maker's update and hello server, for tries on this machine only: it serves a folder (version.json, the APK) and takes POST /api/hello, answering unsigned (it holds no key), so the app refuses its replies.
// Run: java stubs/update-server/UpdateServer.java <folder> <port>   (listens on 127.0.0.1; JDK only)
// Point the app at it with -Dsolvetix.updateBase=http://127.0.0.1:<port>/ -Dsolvetix.helloUrl=http://127.0.0.1:<port>/api/hello

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/update-server/UpdateServer.java <folder> <port>");
            System.exit(2);
        }
        Path folder = Path.of(args[0]).toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/api/hello", UpdateServer::hello);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        System.out.println("update stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + folder);
    }

    /** GET /<name>: a file directly in the folder, or 404. */
    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        Path file = folder.resolve(name).normalize();
        System.out.println(exchange.getRequestMethod() + " /" + name);
        if (!exchange.getRequestMethod().equals("GET") || name.isEmpty() || name.contains("/")
                || !file.getParent().equals(folder) || !Files.isRegularFile(file)) {
            answer(exchange, 404, "text/plain", "not here\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".json") ? "application/json" : "application/vnd.android.package-archive";
        answer(exchange, 200, type, Files.readAllBytes(file));
    }

    /** POST /api/hello: prints the body and answers an envelope with an empty signature. */
    private static void hello(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        System.out.println("POST /api/hello " + text);
        if (!exchange.getRequestMethod().equals("POST")) {
            answer(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String payload = "{\"for\":\"" + field(text, "i") + "\",\"day\":\"" + LocalDate.now(ZoneOffset.UTC)
                + "\",\"n\":\"" + field(text, "n") + "\",\"h\":\"" + sha256(body) + "\",\"b\":\"" + field(text, "batch")
                + "\",\"off\":[],\"hold\":false}";
        String envelope = "{\"p\":\"" + payload.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"s\":\"\"}";
        answer(exchange, 200, "application/json", envelope.getBytes(StandardCharsets.UTF_8));
    }

    /** A top-level string field of the hello body, or empty. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([0-9a-zA-Z]*)\"").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
