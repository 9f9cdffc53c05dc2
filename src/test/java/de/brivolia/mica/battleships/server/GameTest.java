/*
 * Drives Game directly with typed lines and no network, as a player's input would arrive. Each
 * Player gets a proxy connection that records every sendMessage text into the shared told map. say
 * clears all recordings, feeds lines to Game.process and returns the speaker's last message, so
 * the opponent's messages can be checked with assertTold. startGame resets the static Server
 * registries and wires a fresh one-round game before each test, so every test begins in ship
 * placement. startBattle places both fleets and reads game.state to decide which player is a and
 * which is b.
 */
package de.brivolia.mica.battleships.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.websocket.WebSocket;
import org.junit.Before;
import org.junit.Test;

/**
 * The game jobs: what the players type goes to Game.process, as PlayerWebSocket hands it on.
 */
public class GameTest {

  /** Every cell of the fleet that "defaultships" places. */
  private static final List<String> DEFAULT_CELLS = Arrays.asList("01", "02", "03", "04", "05",
      "E1", "E2", "E3", "E4", "E5", "C1", "C2", "C3", "C4", "C6", "C7", "C8", "C9",
      "51", "52", "53", "21", "22", "23", "F7", "F8", "FB", "FC");
  /** A fleet with 4 wildfires (cruisers share rows 1-4) and 2 torpedoes (submarines share rows 8, 9). */
  private static final String[] POWERFUL_FLEET = {"01,02,03,04,05", "E1,E2,E3,E4,E5",
      "81,82,83,84", "A1,A2,A3,A4", "51,52,53", "21,22,23", "F8,F9", "D8,D9"};

  /**
   * Per-player log of sent messages; say empties every list before it runs, so each list holds
   * only what the latest say produced.
   */
  private final Map<Player, List<String>> told = new HashMap<Player, List<String>>();
  private Game game;
  private Player one, two;
  /** Once the battle has begun: a has the first turn, b waits. */
  private Player a, b;

  @Before
  public void startGame() {
    // The registries are static and outlive a test, so clearing them keeps players from earlier
    // tests out of this one.
    Server.players.clear();
    Server.observers.clear();
    Server.managers.clear();
    one = player("one");
    two = player("two");
    // as the manager's "start 1 one two" does
    game = new Game();
    // The static Game.game slot is pointed at this game, as a started match would be.
    Game.game = game;
    // With one round, the first fleet wiped out ends the match, which the win tests rely on for
    // the 1:0 message.
    game.roundsToGo = 1;
    game.playerOne = one;
    game.playerTwo = two;
    game.begin();
  }

  @Test
  public void shipsArePlacedOneByOneUntilBothFleetsAreReady() {
    // A five-cell line is the first carrier; the reply asks for the next ship and the separate 12
    // message confirms its position.
    assertEquals("11: Next ship please.", say(one, "01,02,03,04,05"));
    assertTold(one, "12: Your new carrier has taken its position.");
    // Each candidate is passed as the assertion message, so a failure names the placement that was
    // wrongly accepted.
    for (String illegal : new String[] {"11,12", "05,06", "81,83", "81", "81,82,83,84,85,86"}) {
      assertEquals(illegal, "90: Illegal ship placement.", say(one, illegal));
    }
    // An unreadable cell gives 93 with the bad text quoted, rather than the 90 of a rule
    // violation.
    assertEquals("93: Illegal coordinates: 'G1'", say(one, "G1,G2"));
    say(one, "E1,E2,E3,E4,E5");
    assertEquals("third carrier", "90: Illegal ship placement.", say(one, "81,82,83,84,85"));
    // Only the reply to the last line is returned; F7,F8 is the seventh ship, so one more is still
    // asked for.
    assertEquals("11: Next ship please.", say(one, "C1,C2,C3,C4", "C6,C7,C8,C9", "51,52,53", "21,22,23", "F7,F8"));
    assertEquals("13: All ships ready.", say(one, "FB,FC"));

    // defaultships places the whole fleet listed in DEFAULT_CELLS in one line, and with both
    // fleets ready the battle begins.
    say(two, "defaultships");
    assertTold(two, "14: Ok, all your ships have been ordered to their default positions.");
    // The test does not fix who starts, so it reads state to tell the first player from the
    // second.
    assertTrue(game.state == Game.GameState.PLAYER_ONE || game.state == Game.GameState.PLAYER_TWO);
    Player first = game.state == Game.GameState.PLAYER_ONE ? one : two;
    Player second = first == one ? two : one;
    assertTold(first, "29: Your turn, " + first.name);
    assertTold(second, "28: Player " + first.name + " goes first, please wait.");
  }

  @Test
  public void lastShipsPlacedAtOnceStartTheBattleOnce() throws Exception {
    // Both players place every ship but the last, so one more line each completes both fleets.
    for (int ship = 0; ship < Game.MAX_SHIPS - 1; ship++) {
      say(one, POWERFUL_FLEET[ship]);
      say(two, POWERFUL_FLEET[ship]);
    }
    final Thread lastOfTwo = new Thread(new Runnable() {
      public void run() {
        game.process(two, POWERFUL_FLEET[Game.MAX_SHIPS - 1]);
      }
    });
    // while one is told its last ship has taken position, two places its own on another thread
    final WebSocket.Connection recorder = one.connection;
    // Wraps one's recorder so that the moment the 12 confirmation of one's last ship is sent,
    // two's last ship is placed on another thread and awaited up to 500 ms, overlapping both
    // completions; every call is still forwarded to the recorder.
    one.connection = (WebSocket.Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebSocket.Connection.class}, new InvocationHandler() {
          public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
            if (method.getName().equals("sendMessage") && ((String) args[0]).startsWith("12: ")) {
              lastOfTwo.start();
              lastOfTwo.join(500);
            }
            return method.invoke(recorder, args);
          }
        });
    game.process(one, POWERFUL_FLEET[Game.MAX_SHIPS - 1]);
    lastOfTwo.join();
    // Counting 28 and 29 messages to one reveals a battle start announced twice; exactly one means
    // the overlapping completions started it once.
    int turns = 0;
    for (String message : told.get(one)) {
      if (message.startsWith("28: ") || message.startsWith("29: ")) turns++;
    }
    assertEquals(1, turns);
  }

  @Test
  public void plainShotsMissHitSinkAndWinTheMatch() {
    startBattle();
    // 88 is not a default-fleet cell, so the shot misses and the turn passes to b.
    assertEquals("30: Miss!", say(a, "88"));
    assertTold(b, "34: Enemy shoots at 88 and misses.");
    assertTold(b, "29: Your turn, " + b.name + ".");
    assertEquals("92: Psst, please wait for your turn.", say(a, "89"));
    assertEquals("93: Illegal coordinates: 'hello'", say(b, "hello"));
    // F7 and F8 form the default submarine: the first hit reports a hit, the second sinks it.
    assertEquals("31: Enemy ship hit.", say(b, "F7"));
    assertTold(a, "35: The enemy hits your submarine at F7.");
    assertEquals("32: Enemy submarine sunk!", say(b, "F8"));
    assertTold(a, "36: The enemy has sunk your submarine with a hit at F8!");
    // b fires every remaining default cell in one say; each hit keeps the turn with b, which is
    // why no shot by a is needed in between.
    List<String> rest = new ArrayList<String>(DEFAULT_CELLS);
    rest.removeAll(Arrays.asList("F7", "F8"));
    say(b, rest.toArray(new String[0]));
    assertTold(b, "33: The last ship is destroyed! You win!");
    // FC is the last entry of DEFAULT_CELLS, so it is the finishing hit named here.
    assertTold(a, "37: The enemy has wiped out your fleet with a hit at FC! You lose!");
    assertTold(a, "The match is over, " + b.name + " has won 1:0 against " + a.name + ".");
    assertEquals("38: GAME OVER. Please wait for next round/match.", say(a, "88"));
  }

  @Test
  public void specialPowersComeFromSharedRowsAndColumnsAndRunOut() {
    startBattle();
    for (Player player : Arrays.asList(a, b)) {
      // Expected stocks for the default fleet, keyed by the ship type that grants each power.
      assertEquals(Integer.valueOf(5), player.field.specialPowers.get(ShipType.CARRIER));
      assertEquals(Integer.valueOf(1), player.field.specialPowers.get(ShipType.CRUISER));
      assertEquals(Integer.valueOf(3), player.field.specialPowers.get(ShipType.DESTROYER));
      assertEquals(Integer.valueOf(1), player.field.specialPowers.get(ShipType.SUBMARINE));
    }
    // * is the cruiser's wildfire; on the empty 88 it is wasted, and b moves next.
    assertEquals("41: You wasted a wildfire! Tywin does not approve!", say(a, "*88"));
    say(b, "88");
    // The single wildfire is gone, so the attempt is refused with 94 and a keeps the turn.
    assertEquals("94: No Special Powers left for: CRUISER", say(a, "*88"));
    assertEquals("the turn stays", "30: Miss!", say(a, "88"));
  }

  @Test
  public void droneCountsTheShipSegmentsAroundItsTarget() {
    startBattle();
    // Around 13 the 3x3 block holds default cells 02, 03, 04, 22 and 23, giving 5; the drone uses
    // one destroyer power, leaving 2 of 3.
    assertEquals("42: The drone found 5 ship segments at 13!", say(a, "#13"));
    assertTold(b, "46: The enemy spied at 13!");
    assertEquals(Integer.valueOf(2), a.field.specialPowers.get(ShipType.DESTROYER));
  }

  @Test
  public void clusterbombStrikesTheCellAndItsFourNeighbours() {
    startBattle();
    // The clusterbomb at 02 also strikes 01, 03 and 12; the first two are carrier cells, so three
    // hits are reported.
    assertEquals("40: You clusterbombed the enemy!", say(a, "+02"));
    assertTold(a, "31: Enemy ship hit at 01.");
    assertTold(a, "31: Enemy ship hit at 02.");
    assertTold(a, "31: Enemy ship hit at 03.");
    assertTold(b, "44: You got clusterbombed at 02!");
    // field[0][4] is cell 04, holding the carrier, whose only hitpoints left after the bomb are 04
    // and 05.
    assertEquals("[04, 05]", b.field.ships.get(b.field.field[0][4]).hitpoints.toString());
    say(b, "88");
    // None of 88 or its neighbours 78, 98, 87, 89 holds a ship, so the bomb is wasted.
    assertEquals("40: You wasted a clusterbomb!", say(a, "+88"));
  }

  @Test
  public void wildfireBurnsSpreadsSinksAndCanBurnTheFleetDown() {
    // Here b's cruiser sits on 81 to 84, so fire at 82 can spread both ways along it.
    startBattle(POWERFUL_FLEET);
    assertEquals("41: Enemy ship on fire at 82.", say(a, "*82"));
    assertTold(b, "45: The enemy threw wildfire at your cruiser at 82.");
    say(b, "88"); // after b's turn 82 burns, the fire spreads to 81 and 83
    assertTold(b, "35: Your cruiser burned at 82!");
    assertTold(a, "31: Enemy ship burned down at 82.");
    say(a, "88");
    // Another b turn burns 81 and 83; the next one burns 84 and sinks the cruiser.
    say(b, "88");
    assertTold(b, "35: Your cruiser burned at 81!");
    assertTold(b, "35: Your cruiser burned at 83!");
    say(a, "88");
    say(b, "88");
    assertTold(b, "36: Your cruiser sank at 84! The Lannisters send their regards ;-)");
    assertTold(a, "32: Enemy cruiser sunk!");

    // everything but the submarine at D8,D9 is shot down, then that one burns
    say(a, "01", "02", "03", "04", "05", "E1", "E2", "E3", "E4", "E5", "A1", "A2", "A3", "A4",
        "51", "52", "53", "21", "22", "23", "F8", "F9");
    // The fire set on D8 burns it and spreads to D9 over b's next turns, sinking the last ship.
    say(a, "*D8");
    say(b, "88");
    say(a, "88");
    say(b, "88");
    assertTold(b, "37: The enemy has wiped out your fleet with burning down your ship at d9! You loose!");
    assertTold(a, "33: The last ship is destroyed! You win!");
    assertTold(a, "The match is over, " + a.name + " has won 1:0 against " + b.name + ".");
  }

  @Test
  public void torpedoHitsTheFirstShipCellInItsDirection() {
    startBattle(POWERFUL_FLEET);
    // A torpedo names a direction and a cell of the shooter's own submarine; 88 holds none, so it
    // is refused with 95.
    assertEquals("95: There is no submarine at 88!", say(a, "S88"));
    // Fired north from F8, it travels up column 8 and hits D8, the first ship cell on that path.
    assertEquals("31: Enemy ship hit at d8.", say(a, "NF8"));
    assertTold(b, "35: The enemy hits your submarine at d8.");
    assertTold(b, "47: Torpedo! BAM!");
    say(b, "88");
    // South of F8 column 8 holds no ship cell, so the torpedo is wasted.
    assertEquals("43: You wasted a torpedo!", say(a, "SF8"));
    assertTold(b, "47: Enemy wasted a torpedo at column 8!");
  }

  @Test
  public void wonRoundsStartTheNextUntilTheMatchEnds() {
    game.roundsToGo = 2;
    startBattle();
    Player firstWinner = a, firstLoser = b;
    // a sinks b's whole fleet; with a round left, both players are sent back to placement with
    // empty fleets.
    say(a, DEFAULT_CELLS.toArray(new String[0]));
    assertTold(one, "10: Let's go! Place your ships.");
    assertTold(two, "10: Let's go! Place your ships.");
    assertTrue(one.field.ships.isEmpty() && two.field.ships.isEmpty());
    startBattle();
    // If the earlier winner moves first again, its miss hands the turn to firstLoser.
    if (a == firstWinner) {
      say(a, "88");
    }
    // firstLoser wins round two, so the two-round match ends 1:1 as a draw.
    say(firstLoser, DEFAULT_CELLS.toArray(new String[0]));
    assertTold(one, "The match is over, it's a draw. one 1:1 two.");
    assertEquals("38: GAME OVER. Please wait for next round/match.", say(firstWinner, "88"));
  }

  /** Both players place the fleet, or the default one; a gets the first turn. */
  private void startBattle(String... fleet) {
    for (Player player : Arrays.asList(one, two)) {
      // No fleet argument means defaultships; otherwise each line places one ship.
      say(player, fleet.length > 0 ? fleet : new String[] {"defaultships"});
    }
    assertNotEquals(Game.GameState.SHIP_PLACEMENT, game.state);
    a = game.state == Game.GameState.PLAYER_ONE ? one : two;
    b = a == one ? two : one;
  }

  /** Hands each line to the game and returns the last message to that player. */
  private String say(Player player, String... lines) {
    // Clearing every list, not only the speaker's, makes assertTold see just this call's messages.
    for (List<String> messages : told.values()) {
      messages.clear();
    }
    for (String line : lines) {
      game.process(player, line);
    }
    List<String> messages = told.get(player);
    // null when the game sent nothing to this player during these lines.
    return messages.isEmpty() ? null : messages.get(messages.size() - 1);
  }

  private void assertTold(Player player, String message) {
    // The failure message lists what the player was told instead.
    assertTrue(player.name + " was not told '" + message + "' but " + told.get(player), told.get(player).contains(message));
  }

  /** A player whose connection records what tell sends. */
  private Player player(String name) {
    Player player = new Player();
    player.name = name;
    final List<String> messages = new ArrayList<String>();
    told.put(player, messages);
    player.connection = (WebSocket.Connection) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {WebSocket.Connection.class}, new InvocationHandler() {
          // Records sendMessage text and answers every other call with null.
          public Object invoke(Object proxy, Method method, Object[] args) {
            if (method.getName().equals("sendMessage")) {
              messages.add((String) args[0]);
            }
            return null;
          }
        });
    // Registered in Server.players, as a connected player would be.
    Server.players.add(player);
    return player;
  }
}
