/*
 * Replacement for the fleet server, which can't be had here. Run as a single-file program:
 *   java stubs/fleet/FleetServer.java [port] [ships.tsv]
 * POST /app/mobile/ship/list or /api/mobile/ship/list with {"shipId":"N"} answers the JSON array
 * (id, name, mainCamera, assistCamera) of fleet N's ships from the data file, or 404 when the
 * fleet has none.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FleetServer {
    private static final Pattern SHIP_ID = Pattern.compile("\"shipId\"\\s*:\\s*\"?(\\d+)");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7777;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/fleet/ships.tsv");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/app/mobile/ship/list", exchange -> list(exchange, data));
        server.createContext("/api/mobile/ship/list", exchange -> list(exchange, data));
        server.start();
        System.out.println("fleet server on 127.0.0.1:" + port + ", ships from " + data);
    }

    private static void list(HttpExchange exchange, Path data) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher m = SHIP_ID.matcher(body);
        if (!"POST".equals(exchange.getRequestMethod()) || !m.find()) {
            answer(exchange, 400, "expected POST {\"shipId\":\"N\"}");
            return;
        }
        List<String> ships = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split("\t");
            if (f.length == 5 && f[0].equals(m.group(1)))
                ships.add(String.format("{\"id\":\"%s\",\"name\":\"%s\",\"mainCamera\":\"%s\",\"assistCamera\":\"%s\"}",
                        f[1], f[2].replace("\\", "\\\\").replace("\"", "\\\""), f[3], f[4]));
        }
        System.out.println(exchange.getRequestURI() + " shipId " + m.group(1) + ": " + ships.size() + " ships");
        if (ships.isEmpty())
            answer(exchange, 404, "no ships in fleet " + m.group(1));
        else
            answer(exchange, 200, "[" + String.join(",", ships) + "]");
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json;charset=utf-8" : "text/plain;charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
