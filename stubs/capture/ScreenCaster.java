// A stand-in for the screen-capture engine (not rebuilt here): the session the player controls
// start mirror and photo casts on. It only does what its callers see: the playback listener hears
// onStart when a cast starts and onStop when it is released.
package capture;

import android.content.Intent;

import com.ixvotro.sdk.source.api.CastListener;
import com.ixvotro.sdk.source.api.PlaybackListener;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.media.CastConfig;

public class ScreenCaster implements CastListener {
    private PlaybackListener listener;
    private boolean casting;

    @Override
    public void release() {
        if (casting && listener != null) {
            listener.onStop();
        }
        casting = false;
    }

    @Override
    public void setMode(int mask) {
    }

    @Override
    public void sendFrame(int slotIndex, int width, int height, byte[] data, int offset, int size) {
    }

    @Override
    public void startCast(Intent intent, ServiceInfo serviceInfo, CastConfig config) {
        casting = true;
        if (listener != null) {
            listener.onStart();
        }
    }

    @Override
    public void setListener(PlaybackListener listener) {
        this.listener = listener;
    }

    @Override
    public void seekTo(int position) {
    }
}
