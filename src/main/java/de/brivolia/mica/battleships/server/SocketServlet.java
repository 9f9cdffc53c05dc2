/*
 * Jetty calls doWebSocketConnect for each WebSocket upgrade on the mounted path. Each connection
 * gets a new PlayerWebSocket, whatever protocol was requested.
 */
package de.brivolia.mica.battleships.server;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketServlet;

/**
 * Initializes WebSocketConnections.
 */
public class SocketServlet extends WebSocketServlet {
    @Override
    public WebSocket doWebSocketConnect(HttpServletRequest request, String protocol) {
        return new PlayerWebSocket();
    }
}
