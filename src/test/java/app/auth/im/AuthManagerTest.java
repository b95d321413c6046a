/*
 * Checks that AuthManager.init takes its token, uid and server addresses from a verify answer
 * already cached in ConfigHelper, so the cache has to be written before init runs.
 */
package app.auth.im;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.config.AppConfig;
import app.config.ConfigHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    @Test
    public void cachedVerifyDataSetsTokenUidAndServers() {
        Context context = RuntimeEnvironment.getApplication();
        // Both config singletons are set up first, because the cache write and every assertion go
        // through them.
        ConfigHelper.init(context);
        AppConfig.init(context);
        ConfigHelper.getInstance().putString("sdk_verify", "{\"data\":{\"token\":\"t1\",\"uid\":42,\"enabled\":true,"
                + "\"serverList\":{\"version\":3,\"servers\":[{\"name\":\"report\",\"address\":\"127.0.0.1:9/r\"},"
                + "{\"name\":\"PIN\",\"address\":\"http://127.0.0.1:9/p\"},{\"name\":\"gslb\",\"address\":\"\"}]}}}");

        AuthManager.getInstance().init(context);

        assertEquals("t1", AppConfig.getInstance().token);
        assertEquals("42", AppConfig.getInstance().getUid());
        assertEquals("3", AppConfig.getInstance().serverListVersion);
        assertEquals("http://127.0.0.1:9/r", ConferenceConfig.report);
        assertEquals("http://127.0.0.1:9/p", ConferenceConfig.pin);
        // A server listed with an empty address leaves its field null.
        assertEquals(null, ConferenceConfig.gslb);
    }
}
