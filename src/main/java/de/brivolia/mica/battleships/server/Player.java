package de.brivolia.mica.battleships.server;

import java.io.IOException;

import org.eclipse.jetty.websocket.WebSocket;

/**
 * Represents a player. Each player has their own playing field.
 */
public class Player implements Receiver {

  public WebSocket.Connection connection;
  
  public String name;
  public PlayingField field;
  
  public Player () {
    field = new PlayingField(this);
  }
  
  public void tell (String message) {
    try {
      connection.sendMessage(message);
    } catch (IOException e) {
      e.printStackTrace();
    }
  }
  
  /** Output to all players. */
  public static void tellAll (String message) {
    for (Player player: Server.players) {
      player.tell(message);
    }
  }
  
}
