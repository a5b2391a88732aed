// Stand-in for the app's backend server (Constants.SERVER): serves the files of a folder and records the posts.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StubServer {
    private static final String TAG = "StubServer";

    private final File mRoot;
    private final HttpServer mServer;

    public StubServer(File root, int port) throws IOException {
        mRoot = root;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/example");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8060;
        StubServer server = new StubServer(root, port);
        server.start();
        System.out.println(TAG + ": serving " + root.getAbsolutePath() + " at " + server.url());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    public File root() {
        return mRoot;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The request target as sent: "//downloads/x" would otherwise parse as a host name.
            String path = exchange.getRequestURI().toString();
            int query = path.indexOf('?');
            if (query >= 0) {
                path = path.substring(0, query);
            }
            path = path.replaceAll("/+", "/");
            path = URLDecoder.decode(path, StandardCharsets.UTF_8.name());
            if ("POST".equals(exchange.getRequestMethod())) {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                synchronized (this) {
                    try (FileWriter w = new FileWriter(new File(mRoot, "posts.log"), StandardCharsets.UTF_8, true)) {
                        w.write(path + " " + body.replace('\n', ' ') + "\n");
                    }
                }
                send(exchange, 200, "application/json", "{\"result\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = path.contains("..") ? null : new File(mRoot, path);
            if (file != null && !file.isFile()) {
                file = new File(mRoot, path + ".json");
            }
            if (file == null || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = file.getName();
            byte[] body = Files.readAllBytes(file.toPath());
            // Pages without an extension (the store page) are told by their first character.
            String type = name.endsWith(".json") ? "application/json"
                    : name.endsWith(".png") ? "image/png"
                    : name.endsWith(".html") || (body.length > 0 && body[0] == '<') ? "text/html; charset=utf-8"
                    : "application/octet-stream";
            send(exchange, 200, type, body);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // One request a connection: a client never reuses a connection the server has dropped.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
