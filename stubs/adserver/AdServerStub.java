package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;

/**
 * Stand-in for the ad server, which can't be had here. It listens on 127.0.0.1 at a free port and
 * prints each request it gets. POST /notifications/fetch answers notificationJson, GET
 * /click?to=<address> redirects to the address, and anything else is not found.
 */
public class AdServerStub {

    private final HttpServer server;
    public volatile String notificationJson = "{}";

    public AdServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        System.out.println("ad server stub: " + method + " " + exchange.getRequestURI());
        if (method.equals("POST") && path.equals("/notifications/fetch")) {
            byte[] body = notificationJson.getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        } else if (method.equals("GET") && path.equals("/click") && query != null && query.startsWith("to=")) {
            exchange.getResponseHeaders().set("Location", URLDecoder.decode(query.substring(3), "UTF-8"));
            exchange.sendResponseHeaders(302, -1);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }
}
