package de.brivolia.mica.battleships.server;

import com.yammer.dropwizard.config.Configuration;

/**
 * Dummy
 */
public class BattleConfig  extends Configuration {

}
