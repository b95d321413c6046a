// Stand-in TV (a test and run fixture, not app code): the playback state one stand-in TV keeps,
// shared by all of its links (key-1 v1 and v2 receivers, DLNA renderer).
package tv;

public class TvState {
    public final String name;
    public final int duration = 600;
    public String url;
    public String state = "stopped";
    public int volume = 50;
    /** The Content-MD5 of the last photo shown. */
    public volatile String photoMd5;
    private int base;
    private long since;

    public TvState(String name) {
        this.name = name;
    }

    public synchronized void play(String url, int start) {
        this.url = url;
        seek(start);
        state = "playing";
    }

    public synchronized void pause() {
        if (state.equals("playing")) {
            base = position();
            state = "paused";
        }
    }

    public synchronized void resume() {
        if (state.equals("paused")) {
            since = System.currentTimeMillis();
            state = "playing";
        }
    }

    public synchronized void stop() {
        base = 0;
        state = "stopped";
    }

    public synchronized void seek(int position) {
        base = position;
        since = System.currentTimeMillis();
    }

    /**
     * Seconds played: moves on from the start or seek position while playing.
     */
    public synchronized int position() {
        long played = state.equals("playing") ? (System.currentTimeMillis() - since) / 1000 : 0;
        return (int) Math.min(duration, base + played);
    }

    public synchronized void setVolume(int volume) {
        this.volume = Math.max(0, Math.min(100, volume));
    }

    /**
     * Prints one handled request and the state after it on one line.
     */
    public synchronized void log(String link, String request) {
        System.out.println(name + " " + link + " " + request + " -> " + state + " position=" + position()
                + " volume=" + volume + " url=" + url);
    }
}
