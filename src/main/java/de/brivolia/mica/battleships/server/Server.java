/*
 * Starts the Dropwizard service that serves the game over WebSockets and holds the process-wide
 * registries of connections. main passes the arguments to Service.run, which calls initialize and
 * then run(configuration, environment); that method mounts SocketServlet at /battle. The
 * constructor can load replayLog from the file named by the replay.file system property. The sets
 * are CopyOnWriteArraySets, so threads can iterate them while others add or remove entries.
 */
package de.brivolia.mica.battleships.server;

import com.yammer.dropwizard.Service;
import com.yammer.dropwizard.config.Bootstrap;
import com.yammer.dropwizard.config.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.jetty.websocket.WebSocket;

/**
 * main class
 */
public class Server extends Service<BattleConfig> {

    public final static Set<WebSocket.Connection> unassigned = new CopyOnWriteArraySet<WebSocket.Connection>();
    public final static Set<Player> players = new CopyOnWriteArraySet<Player>();
    public final static Set<Observer> observers = new CopyOnWriteArraySet<Observer>();
    public final static Set<Manager> managers = new CopyOnWriteArraySet<Manager>();
    /**
     * Stays null when replay.file is unset or the file can't be read, because the IOException is
     * only printed.
     */
    public static List<String> replayLog;

    public static void main(String[] args) {
        System.out.println("debug: in main");
        try {
            new Server().run(args);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Server() {
        String replayFile = System.getProperty("replay.file");
        if (replayFile != null) {
            Path filePath = new File(replayFile).toPath();
            Charset charset = Charset.defaultCharset();
            try {
                replayLog = Files.readAllLines(filePath, charset);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void initialize(Bootstrap<BattleConfig> bootstrap) {
        System.out.println("debug: in initialize");
    }

    @Override
    public void run(BattleConfig configuration, Environment environment) {
        System.out.println("debug: in run");
        environment.addServlet(new SocketServlet(), "/battle");
        // Passing null drops Dropwizard's Jersey servlet container.
        environment.setJerseyServletContainer(null);
    }
}
