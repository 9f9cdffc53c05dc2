/*
 * Unchecked exception whose only content is its message.
 */
package de.brivolia.mica.battleships.server;

public class InvalidCommandException extends RuntimeException {
  public InvalidCommandException (String message) {
    super(message);
  }
}
