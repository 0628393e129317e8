/*
 * One server per process is bound to a free loopback port on the first start() and then kept.
 * Later calls only set the property again, and handle() replaces any earlier handler registered
 * under the same "/host/" path.
 */
package com.elbedor.android.host;

import com.elbedor.android.lib.common.helpers.ServerHelper;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stands in for the outside servers the app names (hub, image hosts, map downloads, online search, ...): one
 * HTTP server on 127.0.0.1. start() sets the "elbedor.servers" setting (ServerHelper) to it, so a URL
 * "https://host/path" of the code arrives here as "/host/path"; each area registers a handler for its host.
 */
public final class StandInServer {

    private static StandInServer instance;

    private final HttpServer server;

    private StandInServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // a request a handler holds (a download held half-way) must not stall the others
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Starts the server once and points the app's servers at it. */
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                instance = new StandInServer();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        System.setProperty(ServerHelper.PROPERTY, instance.baseUrl());
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves requests for the given host of the code, e.g. "hub.maps.example"; a later handler replaces an earlier one. */
    public synchronized void handle(String host, HttpHandler handler) {
        try {
            server.removeContext("/" + host + "/");
        } catch (IllegalArgumentException none) {
            // first handler for this host
        }
        server.createContext("/" + host + "/", handler);
    }
}
