/*
 * Stand-in for the management server: the server that enrolls the devices and commands them, which
 * can't be had here. It listens on this machine only and answers the paths of app.network.HttpClient
 * (any ".../api/NAME/" path, so that the registration URL and the bootstrap "system" URL can both
 * point here):
 *   GET  api/commands/   hands out the next queued command, or an empty answer;
 *   POST api/commands/   records the device's reply; with next=true the answer is the next queued command;
 *   api/licenses/        refused (403): a licence server stand-in always refuses;
 *   any other NAME       answered with the content of the data file DATA/NAME, or DATA/NAME/KEY when the
 *                        query has key=KEY, or DATA/NAME/COMMAND when it has command=COMMAND; a GET with
 *                        no such file gets 404, a POST gets 200 with an empty body.
 * Its own endpoints:
 *   POST /standin/commands   queues the request body (one command JSON: CommandUUID, Command, Data, ReferenceID);
 *   GET  /standin/replies    the replies recorded so far, as a JSON array;
 *   POST /standin/fail       the request body (a status code, e.g. 500) answers the next device request.
 * Start: java -cp target/classes stubs.server.ManagementServer [PORT [DATA_DIR [COMMANDS_FILE]]]
 * (COMMANDS_FILE: one command JSON a line, queued at start).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManagementServer {

    private final HttpServer server;
    private final File data;
    private final Deque<String> commands = new ArrayDeque<>();
    private final List<String> replies = new ArrayList<>();
    private int failWith;

    /** Listens on localhost at the port (0: any free port), answering from the data directory. */
    public ManagementServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL of this server, e.g. for the registration URL. */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public synchronized void queue(String command) {
        commands.add(command);
    }

    /** The next device request is answered with this status (e.g. 500). */
    public synchronized void failNext(int status) {
        failWith = status;
    }

    public synchronized List<String> getReplies() {
        return new ArrayList<>(replies);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));

        if (path.startsWith("/standin/")) {
            if ("/standin/commands".equals(path)) {
                commands.add(body);
                answer(exchange, 200, "");
            } else if ("/standin/replies".equals(path)) {
                answer(exchange, 200, "[" + String.join(",", replies) + "]");
            } else if ("/standin/fail".equals(path)) {
                failNext(Integer.parseInt(body.trim()));
                answer(exchange, 200, "");
            } else {
                answer(exchange, 404, "");
            }
            return;
        }
        int api = path.lastIndexOf("/api/");
        if (api < 0) {
            answer(exchange, 404, "");
            return;
        }
        if (failWith != 0) {
            int status = failWith;
            failWith = 0;
            answer(exchange, status, "{\"Error\":\"STAND_IN\",\"Message\":\"Error " + status + " asked for\"}");
            return;
        }
        String name = path.substring(api + 5).replaceAll("/+$", "");
        if ("commands".equals(name)) {
            if ("POST".equals(method)) {
                replies.add(body);
                String next = "true".equals(query.get("next")) ? commands.poll() : null;
                answer(exchange, 200, next != null ? next : "");
            } else {
                String next = commands.poll();
                answer(exchange, 200, next != null ? next : "");
            }
        } else if ("licenses".equals(name)) {
            answer(exchange, 403, "{\"Error\":\"LICENSE_REFUSED\",\"Message\":\"The licence stand-in refuses\"}");
        } else {
            File file = new File(data, name);
            if (query.containsKey("key")) file = new File(file, query.get("key"));
            if (query.containsKey("command")) file = new File(file, query.get("command"));
            if (file.isFile()) {
                answer(exchange, 200, Files.readAllBytes(file.toPath()));
            } else if ("POST".equals(method)) {
                answer(exchange, 200, "");
            } else {
                answer(exchange, 404, "{\"Error\":\"NOT_FOUND\",\"Message\":\"No data for " + name + "\"}");
            }
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        answer(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "stubs/stubs/server/data");
        ManagementServer server = new ManagementServer(port, data);
        if (args.length > 2) {
            for (String line : Files.readAllLines(new File(args[2]).toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) server.queue(line);
            }
        }
        System.out.println("Management server stand-in on " + server.getUrl() + " (data: " + data + ")");
    }
}
