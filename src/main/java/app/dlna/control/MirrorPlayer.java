package app.dlna.control;

import android.content.Context;

/**
 * The player of mirror builds: CastPlayerImpl as it is.
 */
public class MirrorPlayer extends CastPlayerImpl {

    public MirrorPlayer(Context context) {
        super(context);
    }
}
