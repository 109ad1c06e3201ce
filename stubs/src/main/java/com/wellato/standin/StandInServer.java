package com.wellato.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Stand-in helper, not a product: the small HTTP server under the stand-ins for remote servers that
 * can't be had here. It listens on this machine's loopback address on a free port and hands every
 * request to the stand-in's answer method.
 */
public abstract class StandInServer implements HttpHandler, AutoCloseable {

    private HttpServer server;

    /** Starts listening on a free port; getUrl then gives the address. */
    public StandInServer start() throws IOException {
        return start(0);
    }

    /** Starts listening on the port, or on a free port for 0. */
    public StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    /** The server's address, such as http://127.0.0.1:40123, without a trailing slash. */
    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    @Override
    public final void handle(HttpExchange exchange) throws IOException {
        try {
            answer(exchange);
        } catch (RuntimeException e) {
            send(exchange, 500, new JSONObject().put("message", e.toString()).toString());
        } finally {
            exchange.close();
        }
    }

    /** Answers one request, with send. */
    protected abstract void answer(HttpExchange exchange) throws IOException;

    protected static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json", json);
    }

    /** Sends the body with its media type; a null body sends none. */
    protected static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        if (text == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
