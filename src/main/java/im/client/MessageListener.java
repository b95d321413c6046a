package im.client;

/**
 * Hears the messages the IM server delivers; id is the message's time stamp.
 */
public class MessageListener {

    public void onMessage(long id, String content) {
        // listeners override this and call it first
    }
}
