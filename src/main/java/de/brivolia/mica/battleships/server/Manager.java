/*
 * Holds a manager's WebSocket connection. `tell` sends text and prints I/O failures instead of
 * throwing, and `tellAll` sends to every entry in Server.managers.
 */
package de.brivolia.mica.battleships.server;

import java.io.IOException;

import org.eclipse.jetty.websocket.WebSocket;

/**
 * Receiver for manager commands.
 */
public class Manager implements Receiver {
  
  public WebSocket.Connection connection;
  
  public Manager (WebSocket.Connection connection) {
    this.connection = connection;
  }
  
  @Override
  public void tell(String message) {
    try {
      connection.sendMessage(message);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /** Output to all managers. */
  public static void tellAll (String message) {
    for (Manager manager: Server.managers) {
      manager.tell(message);
    }
  }

}
