/*
 * Runs one match between two players as a state machine held in `state`. `begin` gives both
 * players fresh fields and opens ship placement. `process` handles each player message according
 * to the current state: placement goes on until both fields hold `MAX_SHIPS` ships, and then
 * firing turns alternate between the players. When a round is decided, `end` either starts the
 * next round through `begin` or broadcasts the final score. The static `game` holds the single
 * current match, which the socket handler creates and reads.
 */
package de.brivolia.mica.battleships.server;

import java.util.Random;

/**
 * This creates new playing fields for two players and manages the state of
 * the game.
 */
public class Game {
  
  /** Maximum number of ships to place */
  public final static int MAX_SHIPS = 8;
  
  /**
   * Set by the manager's start command before `begin`, which dereferences both.
   */
  public Player playerOne, playerTwo;
  /**
   * `end` decrements this before testing it, so a value of 3 gives exactly three rounds.
   */
  public int roundsToGo;
  
  /**
   * A new Game stays WAITING until `begin` moves it to SHIP_PLACEMENT.
   */
  public GameState state = GameState.WAITING;
  /**
   * Single shared current game, replaced by each successful start command; readers check it for
   * null.
   */
  public static Game game;
  /**
   * Win tallies kept across rounds and compared only after the last round.
   */
  public int playerOneWon = 0, playerTwoWon = 0; 
  
  /** Represents the actual step in the game. */
  public static enum GameState { 
    WAITING, 
    SHIP_PLACEMENT, 
    PLAYER_ONE,
    PLAYER_TWO,
    GAME_OVER
  }
  
  /**
   * Replacing both fields discards everything from the previous round; this is called both at
   * match start and by `end` for each further round.
   */
  public void begin () {
    playerOne.field = new PlayingField(playerOne);
    playerTwo.field = new PlayingField(playerTwo);
    state = GameState.SHIP_PLACEMENT;
    playerOne.tell("10: Let's go! Place your ships.");
    playerTwo.tell("10: Let's go! Place your ships.");
  }

  /**
   * Synchronized so that messages from the two players cannot interleave state changes; any
   * exception thrown inside is turned into a reply to the sender.
   */
  public synchronized void process (Player player, String message) {
    try {
      Ship myShip;
  
      switch (state) {

      case SHIP_PLACEMENT:
        // Shortcut that fills the sender's field with the fixed layout from `placeShips`.
        if ("defaultships".equals (message)) {
          placeShips (player);
          player.tell("14: Ok, all your ships have been ordered to their default positions.");
        } else {
          // Otherwise the message is a comma-separated list of areas; a malformed area or ship
          // throws, and the catch block reports it.
          myShip = new Ship(player.field, Area.areasFromString (message));
          player.tell("12: Your new " + myShip.type.name + " has taken its position.");
        }
        // Play begins only when both fields are complete; whoever finishes first gets "13" and
        // waits.
        if (playerOne.field.ships.size() == MAX_SHIPS && playerTwo.field.ships.size() == MAX_SHIPS) {
          // Special powers are computed only once all ships on both fields are in place.
          playerOne.field.calcSpecialPowers();
          playerTwo.field.calcSpecialPowers();
          Observer.tellAll("A new game starts: " + playerOne.name + " vs. " + playerTwo.name);
          if (new Random().nextBoolean()) {
            state = GameState.PLAYER_ONE;
            playerOne.tell("29: Your turn, " + playerOne.name);
            playerTwo.tell("28: Player " + playerOne.name + " goes first, please wait.");
          } else {
            state = GameState.PLAYER_TWO;
            playerTwo.tell("29: Your turn, " + playerTwo.name);
            playerOne.tell("28: Player " + playerTwo.name + " goes first, please wait.");
          }
        } else {
          player.tell(player.field.ships.size() < MAX_SHIPS ? "11: Next ship please." : "13: All ships ready.");
        }
        return;
  
      case PLAYER_ONE:
        if (player == playerOne) {
          // The leading character is passed separately because Area accepts one optional marker
          // before the two hex digits, e.g. "*3A" gives x=3, y=10 with '*'; for a plain "3A" it is
          // '3'.
          playerOne.tell (playerTwo.field.fire(playerOne, new Area(message), message.charAt(0)));
          // The win is checked before any turn change, so no turn message follows the final
          // sinking.
          if (playerTwo.field.ships.size() == 0) {
            playerOneWon++;
            playerOne.field.wildfires = null;
            Manager.tellAll("Player " + playerOne.name + " has won.");
            end();
            return;
          }
          // A hit keeps the turn with the shooter; a miss hands it to the opponent.
          if (!playerTwo.field.hit) {
            state = GameState.PLAYER_TWO;
            playerTwo.tell("29: Your turn, " + playerTwo.name + ".");
          }
          // After the shot, a true result from the shooter's own field counts as a win for the
          // opponent.
          if (playerOne.field.burn()) {
            playerTwoWon++;
            Manager.tellAll("Player " + playerTwo.name + " has won.");
            end();
          }
            
        } else player.tell("92: Psst, please wait for your turn.");
        return;
  
      case PLAYER_TWO:
        if (player == playerTwo) {
          // Mirror of the PLAYER_ONE case with the roles swapped.
          playerTwo.tell (playerOne.field.fire(playerTwo, new Area(message), message.charAt(0)));
          if (playerOne.field.ships.size() == 0) {
            playerTwoWon++;
            Manager.tellAll("Player " + playerTwo.name + " has won.");
            end();
            break;
          }
          if (!playerOne.field.hit) {
            state = GameState.PLAYER_ONE;
            playerOne.tell("29: Your turn, " + playerOne.name + ".");
          }
          if (playerTwo.field.burn()) {
            playerOneWon++;
            Manager.tellAll("Player " + playerOne.name + " has won.");
            end();
          }
          
        } else player.tell("92: Psst, please wait for your turn.");
        return;
  
      case GAME_OVER:
        // Every message gets this reply until `begin` resets the state for a new round.
        player.tell("38: GAME OVER. Please wait for next round/match.");
        return;
  
      } // end of switch
  
    } catch (Exception e) {
      // Messages that already start with "9", such as "92: …", pass unchanged; others are
      // prefixed, so "Illegal coordinates: 'ZZ'" becomes "93: Illegal coordinates: 'ZZ'".
      String error = e.getMessage();
      if (!error.startsWith ("9")) {
        error = "93: " + error;
      }
      player.tell(error);
    } 
  } // end of process()

  /** Go to the next round or finish the whole game. */
  public void end () {
    state = GameState.GAME_OVER;
    // Pre-decrement: with 3 rounds, the first two calls leave 2 and 1 and start new rounds; the
    // third leaves 0 and reports the result.
    if (--roundsToGo > 0) {
      try {
        String wait = System.getProperty ("gameover.wait");
        // Pause in milliseconds before the next round; the manager's set command accepts only
        // digit strings for this property.
        if (wait != null) Thread.sleep(Integer.valueOf(wait));
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      begin();
    } else {
      // Equal tallies, e.g. 2:2, give a draw; otherwise the higher tally is named first.
      if (playerOneWon == playerTwoWon) {
        broadcast("The match is over, it's a draw. " + playerOne.name + " " + playerOneWon + ":" + playerTwoWon + " " + playerTwo.name + ".");
      } else if (playerOneWon > playerTwoWon) {
        broadcast("The match is over, " + playerOne.name + " has won " + playerOneWon + ":" + playerTwoWon + " against " + playerTwo.name + ".");
      } else {
        broadcast("The match is over, " + playerTwo.name + " has won " + playerTwoWon + ":" + playerOneWon + " against " + playerOne.name + ".");
      }
    }
  }
  
  /** Output to all players and observers. */
  public static void broadcast (String message) {
    // Reaches players, then observers, which also print to stdout and may pause, then managers.
    for (Player player: Server.players) {
      player.tell(message);
    }
    Observer.tellAll (message);
    Manager.tellAll (message);
  }
  
  /** For debugging etc. Manually place default ships.
   */
  private void placeShips(Player player) {
    // A fresh field discards any ships already placed this round, so this can follow manual
    // placements.
    player.field = new PlayingField(player);
    // Eight ships, matching `MAX_SHIPS`; lowercase hex works because Area uppercases its input.
    new Ship(player.field, Area.areasFromString("01,02,03,04,05"));
    new Ship(player.field, Area.areasFromString("e1,e2,e3,e4,e5"));
    new Ship(player.field, Area.areasFromString("c1,c2,c3,c4"));
    new Ship(player.field, Area.areasFromString("c6,c7,c8,c9"));
    new Ship(player.field, Area.areasFromString("51,52,53"));
    new Ship(player.field, Area.areasFromString("21,22,23"));
    new Ship(player.field, Area.areasFromString("f7,f8"));
    new Ship(player.field, Area.areasFromString("fc,fb"));
  }

}
