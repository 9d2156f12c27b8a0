/*
 * Stand-in SMS carrier for "sms://" under MicroEmulator 2.0.4, which has no SMS protocol:
 * its Connector loads org.microemu.cldc.<protocol>.Connection, makes one with the no-argument
 * constructor and calls openConnection(name, mode, timeouts). Not part of the game; a real
 * phone provides its own carrier.
 *
 * Billing: send() fails with IOException("unpaid") unless a test has called setDeliver(true).
 * Every send is recorded in lastAddress, lastText and sendCount (tried) and deliveredCount.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
    private static boolean deliver = false;

    public static volatile String lastAddress;
    public static volatile String lastText;
    public static volatile int sendCount;
    public static volatile int deliveredCount;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
        throws IOException
    {
        return this;
    }

    /** Only tests call this: true lets sends through, false (the default) answers "unpaid". */
    public static synchronized void setDeliver(boolean on)
    {
        deliver = on;
    }

    /** Only tests call this: delivery off, records cleared. */
    public static synchronized void reset()
    {
        deliver = false;
        lastAddress = null;
        lastText = null;
        sendCount = 0;
        deliveredCount = 0;
    }

    public Message newMessage(String type)
    {
        if (!TEXT_MESSAGE.equals(type))
        {
            throw new IllegalArgumentException("unsupported message type: " + type);
        }
        return new Text();
    }

    public void send(Message message) throws IOException
    {
        // A null message throws IllegalArgumentException in this stub, unlike WMA, which specifies
        // NullPointerException.
        if (message == null || message.getAddress() == null)
        {
            throw new IllegalArgumentException("no address");
        }
        synchronized (Connection.class)
        {
            lastAddress = message.getAddress();
            lastText = (message instanceof TextMessage) ? ((TextMessage) message).getPayloadText() : null;
            sendCount++;
            if (!deliver)
            {
                throw new IOException("unpaid");
            }
            deliveredCount++;
        }
    }

    /**
     * Close does nothing, so later sends still work, unlike WMA, where a closed connection throws
     * IOException.
     */
    public void close()
    {
    }

    private static final class Text implements TextMessage
    {
        private String address;
        private String text;

        public void setAddress(String address)
        {
            this.address = address;
        }

        public String getAddress()
        {
            return address;
        }

        public void setPayloadText(String data)
        {
            text = data;
        }

        public String getPayloadText()
        {
            return text;
        }
    }
}
