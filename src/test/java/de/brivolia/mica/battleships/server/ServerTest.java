/*
 * Runs the real server on a daemon thread once per class and talks to it through WebSocket
 * clients, checking the numbered messages each role receives. startServer writes a replay file and
 * sets the replay.file and manager.password properties before Server.main starts, so the observer
 * replay and manager login use them. clearState empties the static registries, the current game
 * and the player counter before each test, so numbering starts again at #1. connect retries until
 * the server accepts and then sends the greeting that picks a role; closeClients closes every
 * connection afterwards.
 */
package de.brivolia.mica.battleships.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.websocket.WebSocket;
import org.eclipse.jetty.websocket.WebSocketClientFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the real server with battleships.yml and talks to ws://localhost:8080/battle.
 */
public class ServerTest {

  private static WebSocketClientFactory factory;
  private final List<Client> clients = new ArrayList<Client>();

  @BeforeClass
  public static void startServer() throws Exception {
    File replay = File.createTempFile("replay", ".log");
    replay.deleteOnExit();
    // Only the line with the Observe: prefix reaches the observer, as its text x; the debug line
    // stays out of the replay.
    Files.write(replay.toPath(), Arrays.asList("Observe: x", "debug: in main"), Charset.defaultCharset());
    System.setProperty("replay.file", replay.getPath());
    System.setProperty("manager.password", "secret");
    // Dropwizard sets up logging when Server is loaded; that must come before the client logs.
    Class.forName(Server.class.getName());
    Thread server = new Thread(new Runnable() {
      public void run() {
        Server.main(new String[] {"server", "battleships.yml"});
      }
    });
    // Daemon, so the test JVM can exit while Server.main keeps running.
    server.setDaemon(true);
    server.start();
    factory = new WebSocketClientFactory();
    factory.start();
  }

  @Before
  public void clearState() {
    Server.unassigned.clear();
    Server.players.clear();
    Server.observers.clear();
    Server.managers.clear();
    Game.game = null;
    // Resetting the counter lets each test expect player #1 first.
    PlayerWebSocket.playersJoined.set(0);
  }

  @After
  public void closeClients() {
    for (Client client : clients) {
      client.connection.close();
    }
  }

  @Test
  public void observerGetsReplayThenLive() throws Exception {
    Client observer = connect("observe");
    // An observer gets 04, then the replayed lines between 05 and 06, then live messages.
    assertTrue(observer.next().startsWith("04: "));
    assertEquals("05: replay:", observer.next());
    assertEquals("x", observer.next());
    assertEquals("06: live:", observer.next());
    // The password matches the manager.password property set in startServer.
    Client manager = connect("manage secret");
    assertTrue(manager.next().startsWith("07: "));
    observer.connection.close();
    manager.connection.close();
    // Closing is handled asynchronously, so the test polls until both registries are empty.
    awaitSize(Server.observers, 0);
    awaitSize(Server.managers, 0);
  }

  @Test
  public void managerLogsInAndLists() throws Exception {
    Client manager = connect("manage wrong");
    // The rejected login leaves the connection open for a second try; the first queued message is
    // the 07 from this one.
    manager.send("manage secret");
    assertTrue(manager.next().startsWith("07: "));
    manager.send("list");
    assertEquals("There are no players connected.", manager.next());
    Client player = connect("play");
    assertEquals("01: Hello, player #1.", player.next());
    assertEquals("08: New player: #1", manager.next());
    manager.send("list");
    assertEquals("#1", manager.next());
    connect("play");
    assertEquals("08: New player: #2", manager.next());
    // Numbers come from a counter: after #1 leaves the next player is #3, not #2.
    player.connection.close();
    awaitSize(Server.players, 1);
    assertEquals("01: Hello, player #3.", connect("play").next());
  }

  @Test
  public void matchIsStartedAndEndsWhenAPlayerLeaves() throws Exception {
    Client manager = connect("manage secret");
    assertTrue(manager.next().startsWith("07: "));
    Client one = connect("play");
    assertEquals("01: Hello, player #1.", one.next());
    assertTrue(one.next().startsWith("02: "));
    Client two = connect("play");
    assertEquals("01: Hello, player #2.", two.next());
    assertTrue(two.next().startsWith("02: "));
    assertEquals("08: New player: #1", manager.next());
    assertEquals("08: New player: #2", manager.next());

    // The space becomes an underscore, and the rename reaches both players and the manager.
    one.send("rename Bob Builder");
    for (Client client : Arrays.asList(one, two, manager)) {
      assertEquals("03: Player '#1' is now known as 'Bob_Builder'.", client.next());
    }
    Client three = connect("play");
    assertEquals("08: New player: #3", manager.next());
    // #3 joined after the rename, so it sees no 03 notice.
    assertTrue(three.next().startsWith("01: ") && three.next().startsWith("02: "));

    manager.send("start 1 A");
    assertEquals("93: To start a game: start rounds playerOne playerTwo", manager.next());
    manager.send("start 1 A B");
    assertEquals("93: Invalid player name(s). Try 'list'.", manager.next());
    manager.send("start 1 Bob_Builder #3");
    assertEquals("Starting a 1 round game, Bob_Builder vs. #3.", manager.next());
    for (Client player : Arrays.asList(one, three)) {
      assertTrue(player.next().startsWith("09: "));
      assertEquals("10: Let's go! Place your ships.", player.next());
    }
    manager.send("set gameover.wait 5");
    // The list reply shows that the preceding set on this connection was handled before the
    // property is read.
    manager.send("list");
    assertEquals("Bob_Builder #2 #3", manager.next() + " " + manager.next() + " " + manager.next());
    assertEquals("5", System.getProperty("gameover.wait"));

    // a start that fails leaves the running match alone
    manager.send("start 1 Bob_Builder X");
    assertEquals("93: Invalid player name(s). Try 'list'.", manager.next());
    manager.send("start x Bob_Builder #3");
    assertEquals("93: To start a game: start rounds playerOne playerTwo", manager.next());
    one.send("defaultships");
    assertTrue(one.next().startsWith("14: "));
    assertEquals("13: All ships ready.", one.next());

    // only a leaving player of the match ends it, and the opponent wins
    Client four = connect("play");
    assertEquals("08: New player: #4", manager.next());
    // #4 is not in the match, so its leaving ends nothing; awaitSize waits until it is gone.
    four.connection.close();
    awaitSize(Server.players, 3);
    one.connection.close();
    assertEquals("33: Your enemy has surrendered, you win!", three.next());
    assertEquals("This game is over. Bob_Builder has lost by disconnecting.", manager.next());
    assertTrue(manager.next().startsWith("The match is over, "));
  }

  private static void awaitSize(Collection<?> registered, int size) throws InterruptedException {
    // Up to 50 polls at 100 ms, about five seconds, before the size is asserted.
    for (int tries = 0; registered.size() != size && tries < 50; tries++) {
      Thread.sleep(100);
    }
    assertEquals(size, registered.size());
  }

  private Client connect(String hello) throws Exception {
    Client client = new Client();
    // Retries every 200 ms while the server thread starts, giving up after more than 150 failures;
    // each attempt waits up to 5 seconds.
    for (int tries = 0; client.connection == null; tries++) {
      try {
        client.connection = factory.newWebSocketClient().open(URI.create("ws://localhost:8080/battle"), client, 5, TimeUnit.SECONDS);
      } catch (Exception e) { // the server is still starting
        if (tries > 150) throw e;
        Thread.sleep(200);
      }
    }
    // Kept so closeClients closes it after the test.
    clients.add(client);
    client.send(hello);
    return client;
  }

  /** Records every message the server sends to one connection. */
  static class Client implements WebSocket.OnTextMessage {
    /**
     * Filled on the client's receiving thread and drained by the test thread.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
    WebSocket.Connection connection;

    public void onOpen(WebSocket.Connection connection) {
    }

    public void onClose(int closeCode, String message) {
    }

    public void onMessage(String data) {
      received.add(data);
    }

    void send(String message) throws Exception {
      connection.sendMessage(message);
    }

    String next() throws InterruptedException {
      // A null after 10 seconds means nothing arrived and fails the test.
      String message = received.poll(10, TimeUnit.SECONDS);
      assertNotNull("no answer from the server", message);
      return message;
    }
  }
}
