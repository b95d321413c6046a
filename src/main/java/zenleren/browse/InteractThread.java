/*
 * Runs the listener over a fixed list of commands on its own thread, checking a release flag
 * between commands.
 */
package zenleren.browse;

import java.util.List;

/**
 * Hands each command to the listener in order, then finishes; release stops it early.
 */
public class InteractThread extends Thread {
    private final InteractListener listener;
    private final List cmds;
    private volatile boolean released;

    public InteractThread(InteractListener listener, List cmds) {
        this.listener = listener;
        this.cmds = cmds;
    }

    @Override
    public void run() {
        for (Object cmd : cmds) {
            // The flag is checked before each command, so release lets a command already inside
            // onInteract finish and skips the rest.
            if (released) {
                return;
            }
            listener.onInteract(cmd);
        }
    }

    public boolean isFinished() {
        return getState() == State.TERMINATED;
    }

    public void release() {
        released = true;
    }
}
