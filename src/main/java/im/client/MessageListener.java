package im.client;

/**
 * Hears the messages the IM server delivers; ts is the message's time stamp.
 */
public class MessageListener {

    public void onMessage(long ts, String content) {
        // listeners override this and call it first
    }
}
