/*
 * One instance handles one WebSocket connection. `onOpen` parks the connection in
 * Server.unassigned. The first matching login message ("manage <password>", "observe" or "play")
 * moves it into managers, observers or players and sets `receiver`. After that, messages are
 * routed by which registry holds `receiver`: managers get list, start and set, and players get
 * rename or forwarding to the single Game.game. `onClose` removes the connection everywhere, and a
 * departing match player forfeits.
 */
package de.brivolia.mica.battleships.server;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.websocket.WebSocket;

/**
 * Receives Web Socket events from the server.
 */
public class PlayerWebSocket implements WebSocket.OnTextMessage {
  
  /** Counts the players who ever joined, so that each gets a name of its own. */
  static final AtomicInteger playersJoined = new AtomicInteger();
  
  /**
   * Stored in `onOpen`; it is the key used in Server.unassigned.
   */
  private WebSocket.Connection connection;
  
  /** The Receiver who listens to what happens on this connection. */
  private Receiver receiver;
  
  /**
   * The login checks come first and each requires a still-unassigned connection, so a registered
   * player sending "play" or "observe" falls through to the player commands.
   */
  public void onMessage(String data) {
    if (receiver instanceof Player) System.out.println ("Debug: message from " + ((Player)receiver).name + ": '" + data + "'");
    
    // manager login, only possible when a password is configured
    String password = System.getProperty("manager.password");
    // Manager login works only when the manager.password property is set and the text is exactly
    // "manage " followed by it.
    if (password != null && data.equals("manage "+password) && Server.unassigned.contains(connection)) {
      Server.unassigned.remove(connection);
      Manager manager = new Manager(connection);
      receiver = manager;
      Server.managers.add (manager);
      manager.tell ("07: You are now registered as a manager for the games on this server.");
      return;
    }
    
    // observe statement
    if (data.equals("observe") && Server.unassigned.contains(connection)) {
      Server.unassigned.remove(connection);
      Observer observer = new Observer(connection);
      receiver = observer;
      Server.observers.add (observer);
      observer.tell("04: You are now registered as an observer to all games on this server.");
      
      // give a replay before the live action might start
      if (Server.replayLog != null) {
        // Replays only log lines prefixed "Observe: ", the prefix Observer.tellAll prints, with
        // those 9 characters stripped, paced by output.wait.
        String wait = System.getProperty ("output.wait");
        observer.tell("05: replay:");
        for (String line : Server.replayLog) {
          if (line.startsWith ("Observe: ")) {
            if (wait != null) {
              try {
                Thread.sleep(Integer.valueOf(wait));
              } catch (InterruptedException e) {
                e.printStackTrace();
              }
            }
            observer.tell(line.substring(9));
          }
        }
        observer.tell("06: live:");
      }
      return;
    }
  
    // player login ("play": room for game)
    if (data.equals("play") && Server.unassigned.contains(connection)) {
      Server.unassigned.remove(connection);
      Player player = new Player();
      receiver = player;
      Server.players.add (player);
      // The counter gives "#1", "#2" and so on; numbers are not reused after a disconnect.
      player.name = "#" + playersJoined.incrementAndGet();
      player.connection = connection;
      player.tell ("01: Hello, player " + player.name + ".");
      Manager.tellAll("08: New player: " + player.name);
      player.tell ("02: Please wait for the game to start.");
      return;
    }
    
    // manager commands
    if (Server.managers.contains(receiver)) {
  
      if (data.equals("list")) {
        if (Server.players.size() > 0) {
          for (Player player: Server.players) {
            receiver.tell (player.name);
          }
        } else receiver.tell("There are no players connected.");
        return;
      }
  
      if (data.startsWith("start")) {
        String[] parts = data.split(" ");
        // "start 3 #1 #2" splits into four parts with a digit round count; Game.game is replaced
        // only after both names resolve, so a bad name leaves the current game running.
        if (parts.length == 4 && parts[1].matches("\\d+")) {
          Game game = new Game();
          game.roundsToGo = Integer.valueOf(parts[1]);
          game.playerOne = findPlayerByName(parts[2]);
          game.playerTwo = findPlayerByName(parts[3]);
          if (game.playerOne == null || game.playerTwo == null) {
            receiver.tell("93: Invalid player name(s). Try 'list'.");
            return;
          }
          Game.game = game;
          receiver.tell("Starting a " + Game.game.roundsToGo + " round game, " + Game.game.playerOne.name + " vs. " + Game.game.playerTwo.name +".");
          Game.game.playerOne.tell("09: New game over " + Game.game.roundsToGo + " rounds vs. " + Game.game.playerTwo.name +", good luck!");
          Game.game.playerTwo.tell("09: New game over " + Game.game.roundsToGo + " rounds vs. " + Game.game.playerOne.name +", good luck!");
          // `begin` runs after the "09" greetings, so each player hears of the match before being
          // asked for ships.
          Game.game.begin();
          return;
        } else {
          receiver.tell("93: To start a game: start rounds playerOne playerTwo");
          return;
        }
      }
  
      if (data.startsWith("set")) {
        String[] parts = data.split(" ");
        // Only these two properties with digit values are accepted, e.g. "set output.wait 500";
        // anything else, like an unknown manager command, is silently ignored.
        if (parts.length == 3 && parts[2].matches("\\d+") && ("gameover.wait".equals (parts[1]) || "output.wait".equals(parts[1]))) {
          System.setProperty(parts[1], parts[2]);
          return;
        }
      }
      return; // manager stuff
    }
    
    // now come the player commands
    if (Server.players.contains(receiver)) {
      if (data.startsWith("rename ")) {
        String newName = data.substring("rename ".length());
        // no blanks in names please, we split stuff by blank
        newName = newName.replace(" ", "_");
        // The broadcast precedes the assignment so that it carries both names; "rename big red"
        // becomes "big_red".
        Game.broadcast ("03: Player '" + ((Player)receiver).name + "' is now known as '" + newName +"'.");
        ((Player)receiver).name = newName;
        return;
      }
  
      // Without a game, player messages are dropped without reply.
      if (Game.game != null) { // there is exactly *one* game going on
        if (Game.game.state == Game.GameState.WAITING) { 
          receiver.tell("02: Please wait for the game to start.");
        } else { 
          Game.game.process ((Player)receiver, data);
        }
      }
    }
  }
  
  /**
   * Returns the first player whose name matches exactly, or null.
   */
  private Player findPlayerByName (String name) {
    for (Player player: Server.players) {
      if (player.name.equals (name)) return player;
    }
    return null;
  }

  @Override
  public void onOpen(WebSocket.Connection connection) {
    System.out.println("connection opened");
    this.connection = connection;
    // The maximum idle time keeps quiet connections from timing out between games.
    connection.setMaxIdleTime(Integer.MAX_VALUE);
    Server.unassigned.add(connection);
  }

  @Override
  public void onClose(int closeCode, String message) {
    System.out.println("connection closed");
    // Removal is attempted from every registry; each remove has no effect where the entry is
    // absent.
    Server.unassigned.remove(connection);
    Server.observers.remove(receiver);
    Server.managers.remove(receiver);
    if (Server.players.remove (receiver)) { // player disconnected
      if (Game.game != null && (receiver == Game.game.playerOne || receiver == Game.game.playerTwo)) {
        // The forfeit applies only while other players remain and the match is not already over.
        if (Server.players.size() > 0 && Game.game.state != Game.GameState.GAME_OVER) {
          Player others = receiver == Game.game.playerOne ? Game.game.playerTwo : Game.game.playerOne;
          others.tell("33: Your enemy has surrendered, you win!");
          Game.broadcast("This game is over. " + ((Player)receiver).name + " has lost by disconnecting.");
          // With zero, the decrement in `end` yields -1, so no new round starts and the final
          // score is broadcast.
          Game.game.roundsToGo = 0; // no further rounds
          Game.game.end();
        }
      }
    }
  } 
}
