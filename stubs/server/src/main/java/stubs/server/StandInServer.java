// Stand-in for the app's REST server, which can't be had: an HTTP server on 127.0.0.1 that answers
// the endpoints the app calls (all at the host root) and takes the Qiniu SDK's form uploads
// (multipart POST to "/"), serving stored files back on GET /<key>. Its data comes from a JSON seed.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {
    private final HttpServer http;
    private final ExecutorService pool;
    private final Backend backend;

    private StandInServer(HttpServer http, ExecutorService pool, Backend backend) {
        this.http = http;
        this.pool = pool;
        this.backend = backend;
    }

    /** Starts on 127.0.0.1:port (0 = any free port) with the data of the seed file. */
    @SuppressWarnings("unchecked")
    public static StandInServer start(int port, Path seed) throws IOException {
        Backend backend = new Backend((Map<String, Object>) Json.parse(Files.readString(seed, StandardCharsets.UTF_8)));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        StandInServer server = new StandInServer(http, pool, backend);
        http.createContext("/", server::serve);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public static StandInServer start(int port, String seedPath) throws IOException {
        return start(port, Path.of(seedPath));
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's Retrofit uses, with a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** The latest SMS code sent to a phone (codes are logged, not sent), or null. */
    public String lastSmsCode(String phone) {
        return backend.lastSmsCode(phone);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: StandInServer <port (0 = any)> <seed.json>");
            System.exit(2);
        }
        StandInServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println(server.baseUrl());
        System.out.flush();
    }

    private void serve(HttpExchange ex) throws IOException {
        try (ex) {
            Backend.Raw reply;
            try {
                reply = answer(ex);
            } catch (RuntimeException e) {
                // an unreadable request (e.g. broken JSON); the backend itself answers its own failures
                reply = Backend.Raw.json(400, Backend.obj("err", Backend.obj("type", "data_param_error", "message", String.valueOf(e.getMessage()),
                        "zh_message", "请求无法解析")));
            }
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.getResponseHeaders().set("X-Reqid", Long.toHexString(System.nanoTime()));
            ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    private Backend.Raw answer(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        // The path arrives decoded; a trailing space (one path is declared with one) is dropped.
        String path = ex.getRequestURI().getPath().replaceAll("^/+", "").trim().replaceAll("/+$", "");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
            boolean upload = path.isEmpty() && "POST".equals(ex.getRequestMethod());
            return upload ? backend.upload(multipart(body, type)) : Backend.Raw.json(404, Backend.obj("error", "no such upload path"));
        }
        return backend.handle(ex.getRequestMethod(), path, new Backend.Req(params(ex, body, type)));
    }

    /** Query, form and JSON-body fields in one map; a repeated key keeps each value in order. */
    private static Map<String, List<Object>> params(HttpExchange ex, byte[] body, String type) {
        Map<String, List<Object>> p = new LinkedHashMap<>();
        form(p, ex.getRequestURI().getRawQuery());
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return p;
        }
        // A body that starts with a brace is parsed as JSON whatever its Content-Type, unless that
        // type names form encoding. A top-level JSON value that is not an object adds no fields.
        if (text.startsWith("{") && (type == null || !type.contains("x-www-form-urlencoded"))) {
            Object json = Json.parse(text);
            if (json instanceof Map) {
                ((Map<?, ?>) json).forEach((k, v) -> p.computeIfAbsent((String) k, x -> new ArrayList<>()).add(v));
            }
        } else {
            form(p, text);
        }
        return p;
    }

    private static void form(Map<String, List<Object>> p, String raw) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** multipart/form-data parts by name: file parts as byte[], the others as String. */
    private static Map<String, Object> multipart(byte[] body, String type) {
        Map<String, Object> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) {
            return parts;
        }
        byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0 || head < 0 || head > next) {
                break;
            }
            String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                boolean file = headers.contains("filename=") || name.group(1).equals("file");
                parts.put(name.group(1), file ? content : new String(content, StandardCharsets.UTF_8));
            }
            at = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int k = 0; k < pattern.length; k++) {
                if (data[i + k] != pattern[k]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
