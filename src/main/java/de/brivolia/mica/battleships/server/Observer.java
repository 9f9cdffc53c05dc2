package de.brivolia.mica.battleships.server;

import java.io.IOException;

import org.eclipse.jetty.websocket.WebSocket;

/**
 * Receiver for observer commands.
 */
public class Observer implements Receiver {
  
  public WebSocket.Connection connection;
  
  public Observer (WebSocket.Connection connection) {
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

  /** Output to all observers. */
  public static void tellAll (String message) {
    for (Observer observer: Server.observers) {
      observer.tell(message);
    }
    
    System.out.println ("Observe: " + message); // this means we can both watch the game via Web and this output
    String wait = System.getProperty ("output.wait");
    if (wait != null ) {
      try {
        Thread.sleep(Integer.valueOf(wait));
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

}
