package app.dlna.control;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives a media URL the name it is played and reported under: the URL itself, which the DLNA and
 * push links send to the TV. Names are kept until reset or release.
 */
public class UrlResolver {
    private static final UrlResolver INSTANCE = new UrlResolver();
    private final Map<String, String> names = new HashMap<>();
    private Context context;

    public static UrlResolver getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        this.context = context;
    }

    public synchronized boolean isReady() {
        return context != null;
    }

    public synchronized void reset() {
        names.clear();
    }

    public synchronized void release() {
        names.clear();
        context = null;
    }

    public synchronized String resolve(String url) {
        String name = names.get(url);
        if (name == null) {
            names.put(url, name = url);
        }
        return name;
    }
}
