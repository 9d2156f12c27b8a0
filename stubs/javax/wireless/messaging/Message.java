/*
 * Stand-in for the WMA (JSR 120) interface javax.wireless.messaging.Message, only the members
 * the game calls. No package registry serves the WMA API, and MicroEmulator 2.0.4 lacks it; a
 * real phone provides its own. Not part of the game.
 */
package javax.wireless.messaging;

public interface Message
{
    void setAddress(String address);

    String getAddress();
}
