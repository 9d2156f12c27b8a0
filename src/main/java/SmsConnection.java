import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The game's SMS sender. open() gets the phone's MessageConnection; each send() runs on its own
 * thread so the game loop never waits for the network. The result (true when the message went
 * out, false on any exception) waits until the game loop calls deliverResults(), which hands it
 * to the owner's onResult(boolean): so onResult runs between frames, after the code that started
 * the send has finished (dispatchCommand sets stage 1 of the QQ upload only after send()).
 */
public final class SmsConnection implements Runnable
{
    // finished sends, oldest first, until the game loop hands them on
    private static Vector finished = new Vector();

    private SmsController owner;
    private MessageConnection connection;
    private String number;
    private String text;
    private boolean success;

    public SmsConnection(SmsController owner)
    {
        this.owner = owner;
    }

    /** One send in flight: a copy of the connection with its number and text. */
    private SmsConnection(SmsController owner, MessageConnection connection, String number, String text)
    {
        this.owner = owner;
        this.connection = connection;
        this.number = number;
        this.text = text;
    }

    public final void open(String url) throws IOException
    {
        connection = (MessageConnection) Connector.open(url);
    }

    /** Starts the send and returns at once; the third argument is not used. */
    public final void send(String number, String text, Object unused)
    {
        // Each send gets its own object carrying the shared connection, so sends in flight cannot
        // overwrite each other's number, text or result.
        new Thread(new SmsConnection(owner, connection, number, text)).start();
    }

    public final void run()
    {
        boolean success = false;
        try
        {
            // A failed open leaves connection null; the send then fails like any other.
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setAddress(new StringBuffer("sms://").append(number).toString());
            message.setPayloadText(text);
            connection.send(message);
            success = true;
        }
        catch (Exception e)
        {
            success = false;
        }
        // The result is stored before the object is queued, so deliverResults always reads the
        // final value.
        this.success = success;
        finished.addElement(this);
    }

    /** Called by the game loop once a frame: each finished send goes to its owner's onResult. */
    public static void deliverResults()
    {
        // Runs until the queue is empty, so a send that finishes during delivery is handed on in
        // the same call.
        while (!finished.isEmpty())
        {
            SmsConnection done = (SmsConnection) finished.elementAt(0);
            finished.removeElementAt(0);
            done.owner.onResult(done.success);
        }
    }
}
