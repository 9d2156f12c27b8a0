/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.MessageConnection, only the
 * members the game calls. No package registry serves the WMA API, and MicroEmulator 2.0.4 lacks
 * it; a real phone provides its own. Not part of the game.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
