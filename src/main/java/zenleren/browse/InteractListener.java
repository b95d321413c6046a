package zenleren.browse;

/**
 * Receives, in order, each command handed to an InteractThread.
 */
public interface InteractListener {
    void onInteract(Object cmd);
}
