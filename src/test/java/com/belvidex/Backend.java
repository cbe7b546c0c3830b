package com.belvidex;

import backend.BackendServer;

/** The backend stand-in that the tests share, on the port the build reserved for it. */
public class Backend {

    private static BackendServer server;

    public static synchronized BackendServer get() throws Exception {
        // Only the first caller builds and starts the server; every later call, from any test,
        // gets that same one.
        if (server == null) {
            server = new BackendServer(Integer.getInteger("backend.port"));
            server.start();
        }
        return server;
    }
}
