/*
 * Covers four areas of behaviour. BrowserManager merges discovered service entries into TVs and
 * reports the whole list after each change. ZenlerenServiceManagerImpl.setOption accepts or
 * rejects arguments per option code, and SourceManager.startSdk stores the app id and secret in
 * AppConfig. Pin-code lookups go against a local HTTP server. Callback output from every test goes
 * into the shared told log, which is compared whole; it is a CopyOnWriteArrayList because the
 * interaction listener and the pin-code listener are called on other threads.
 */
package zenleren.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.auth.im.ConferenceConfig;
import app.config.AppConfig;
import com.ixvotro.sdk.source.api.AuthListener;
import com.ixvotro.sdk.source.api.SourceManager;
import com.ixvotro.sdk.source.api.StatusListener;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import com.ixvotro.sdk.source.browse.model.ZenlerenDevice;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> told = new CopyOnWriteArrayList<>();

    /**
     * Builds a discovered entry for a key on an ip with port 7000 + key, so key 1 gets 7001 and
     * key 3 gets 7003. Extras are read as name/value pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    private static ServiceInfo found(int key, String ip, String name, String... extras) {
        ServiceInfo info = new ServiceInfo(ip, 7000 + key, key);
        info.setName(name);
        for (int i = 0; i < extras.length; i += 2) {
            info.getExtras().put(extras[i], extras[i + 1]);
        }
        return info;
    }

    private static String describe(List<ZenlerenDevice> devices) {
        StringBuilder s = new StringBuilder();
        for (ZenlerenDevice d : devices) {
            s.append(d.getIp()).append('/').append(d.getName()).append(d.getServiceMap().keySet())
                    .append(d.getPackageId()).append(':').append(d.getPort()).append(' ');
        }
        return s.toString().trim();
    }

    /** Entries with the same address and name are one TV; key 1 brings its package and port. */
    @Test
    public void browseMergesOneTvsEntriesAndTellsEachList() {
        BrowserManager browser = new BrowserManager();
        // The listener receives a code and the full current device list on every change, so each
        // expected string repeats the devices reported before it.
        browser.setBrowseListener((code, devices) -> told.add(code + " " + describe(devices)));
        browser.add(found(3, "127.0.0.1", "Room"));
        // This entry has the same ip and name as the first, so it joins that device: the map then
        // holds keys 1 and 3, and the package and port 7001 come from this key 1 entry.
        browser.add(found(1, "127.0.0.1", "Room", "pkg", "com.ixvotro.tv"));
        // Same ip but a different name, so this entry makes a second device.
        browser.add(found(3, "127.0.0.1", "Hall"));
        // The same name on another ip is also a separate device, which makes four adds and four
        // reports.
        browser.add(found(3, "127.0.0.2", "Room"));
        // a DNS-SD resolve that came before its TXT record is dropped
        browser.addService(javax.jmdns.ServiceInfo.create("_zenleren._tcp.local.", "Hall", 7100, ""));
        // Exactly four reports are expected: the merge at key 1 reports again, and the dropped
        // resolve adds none.
        assertEquals(Arrays.asList("1 127.0.0.1/Room[3]null:0",
                "1 127.0.0.1/Room[1, 3]com.ixvotro.tv:7001",
                "1 127.0.0.1/Room[1, 3]com.ixvotro.tv:7001 127.0.0.1/Hall[3]null:0",
                "1 127.0.0.1/Room[1, 3]com.ixvotro.tv:7001 127.0.0.1/Hall[3]null:0 127.0.0.2/Room[3]null:0"), told);
    }

    /** Each option code's accepted, ignored and rejected values. */
    @Test
    public void setOptionBranches() throws Exception {
        ZenlerenServiceManagerImpl sdk = new ZenlerenServiceManagerImpl(app);
        // With no arguments or a null varargs array, 65540 answers 0. An unknown code such as
        // 12345, and 65543 with 0, answer null rather than a number.
        assertEquals(0, sdk.setOption(65540));
        assertEquals(0, sdk.setOption(65540, (Object[]) null));
        assertNull(sdk.setOption(12345, 1));
        assertNull(sdk.setOption(65543, 0));

        // For 65540, a single null or an AuthListener is accepted with 1, and any other type gets
        // 0.
        assertEquals(1, sdk.setOption(65540, (Object) null));
        assertEquals(1, sdk.setOption(65540, (AuthListener) ok -> told.add("auth " + ok)));
        assertEquals(0, sdk.setOption(65540, "x"));

        // 65541 takes a Boolean or null. The true set here is still in AppConfig.filterTv501Ver
        // afterwards, so neither the null nor the rejected string changed it.
        assertEquals(1, sdk.setOption(65541, true));
        assertEquals(1, sdk.setOption(65541, (Object) null));
        assertEquals(0, sdk.setOption(65541, "x"));
        assertEquals(true, AppConfig.getInstance().filterTv501Ver);

        assertEquals(1, sdk.setOption(1048593, "http://127.0.0.1:9/"));
        assertEquals(0, sdk.setOption(1048593, "ftp://127.0.0.1:8"));
        assertEquals("http://127.0.0.1:9", ConferenceConfig.serverUrl);

        // 1048594 needs a name and a String id. An Integer id or no id gives 0 and stores no staff
        // name, while "Ann", "7" gives 1 and stores staffId 7.
        assertEquals(0, sdk.setOption(1048594, "Ann", 7));
        assertEquals(0, sdk.setOption(1048594, "Ann"));
        assertNull(AppConfig.getInstance().staffName);
        assertEquals(1, sdk.setOption(1048594, "Ann", "7"));
        assertEquals("7", AppConfig.getInstance().staffId);

        // 1048615 accepts only a non-null StatusListener.
        assertEquals(1, sdk.setOption(1048615, (StatusListener) (what, text) -> { }));
        assertEquals(0, sdk.setOption(1048615, (Object) null));
        assertEquals(0, sdk.setOption(1048615, "x"));

        // TVs added by address reach the search callback
        assertEquals(0, sdk.setOption(1048611, "x"));
        // Once a SearchCallback is registered, each accepted 1048612 address produces one callback
        // carrying that ip.
        assertEquals(1, sdk.setOption(1048611, (SearchCallback) d -> told.add(d.getIp() + ":" + d.getPort())));
        assertEquals(1, sdk.setOption(1048612, "127.0.0.5"));
        assertEquals(1, sdk.setOption(1048612, "127.0.0.6", 8000, 1));
        assertEquals(1, sdk.setOption(1048612, "127.0.0.7", "8000"));
        // A non-String or null address is refused with 0 and reaches no callback.
        assertEquals(0, sdk.setOption(1048612, 5));
        assertEquals(0, sdk.setOption(1048612, (Object) null));
        // Clearing the callback with null still answers 1, and the address added afterwards
        // reaches no one, so told holds only three results.
        assertEquals(1, sdk.setOption(1048611, (Object) null));
        assertEquals(1, sdk.setOption(1048612, "127.0.0.8"));
        assertEquals(Arrays.asList("127.0.0.5:0", "127.0.0.6:8000", "127.0.0.7:0"), told);

        // one interaction thread at a time; a missing or wrong command list is rejected
        CountDownLatch hold = new CountDownLatch(1);
        InteractListener listener = cmd -> {
            told.add("cmd " + cmd);
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        };
        // With no command list, or with a String in place of a List, 65539 returns 0.
        assertEquals(0, sdk.setOption(65539, listener));
        assertEquals(0, sdk.setOption(65539, listener, "a"));
        // Starts the thread, which hands the commands to the listener in order and blocks on "a"
        // until the latch opens.
        assertEquals(1, sdk.setOption(65539, listener, Arrays.asList("a", "b")));
        // Refused with 0 because the previous thread is still blocked, so only a and b are
        // expected in the log.
        assertEquals(0, sdk.setOption(65539, listener, Arrays.asList("c")));
        hold.countDown();
        // Polls for up to 100 × 20 ms, about 2 s. The three search results are already in told, so
        // the commands land at indices 3 and 4.
        for (int i = 0; i < 100 && told.size() < 5; i++) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("cmd a", "cmd b"), told.subList(3, 5));
    }

    /** startSdk takes the product family, then the app id and secret. */
    @Test
    public void startSdkHandsOnTheAppIdAndSecret() {
        // The arguments are the application, the family, the app id, the secret, two nulls and a
        // result callback. The callback has already logged started true when startSdk returns.
        SourceManager.getInstance().startSdk(app, "family", "id", "secret", null, null, ok -> told.add("started " + ok));
        AppConfig config = AppConfig.getInstance();
        assertEquals("id secret [started true]", config.appKey + " " + config.appSecret + " " + told);
        SourceManager.getInstance().release();
    }

    /** Pin codes need auth; the lookup's answer becomes an IM TV, a bad answer error 1. */
    @Test
    public void pinCodesNeedAuthAndAreLookedUp() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers the query code=1234 with a JSON object holding uid u1 and name Room, and any
        // other code with the text unknown; both use status 200.
        server.createContext("/pin", ex -> {
            byte[] body = ("code=1234".equals(ex.getRequestURI().getQuery())
                    ? "{\"uid\":\"u1\",\"name\":\"Room\"}" : "unknown").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Port 0 was requested, so the real port is read from the bound address.
        ConferenceConfig.pin = "http://127.0.0.1:" + server.getAddress().getPort();
        PinCodeListener listener = new PinCodeListener() {
            public void onFound(ZenlerenDevice device) {
                // The found TV carries its IM entry under key 4; both its uid and its u extra come
                // out as u1 from the lookup.
                ServiceInfo im = device.getServiceMap().get(4);
                told.add(device.getName() + " " + im.getUid() + " " + im.getExtras().get("u"));
            }

            public void onError(int code, String message) {
                told.add("error " + code);
            }
        };
        try {
            ZenlerenServiceManagerImpl sdk = new ZenlerenServiceManagerImpl(app);
            // Before init the SDK has no auth, so this attempt reports error 3, the first entry in
            // the log.
            sdk.addPinCodeServiceInfo("1234", listener);
            sdk.init(new ZenlerenSetting("key", "secret", null, null));
            // After init with a key and secret, the same code is looked up and found, which logs
            // Room u1 u1.
            sdk.addPinCodeServiceInfo("1234", listener);
            for (int i = 0; i < 200 && told.size() < 2; i++) {
                Thread.sleep(20);
            }
            // 9999 gets the unknown body, and that bad answer is reported as error 1.
            sdk.browseByPinCode("9999", listener);
            for (int i = 0; i < 200 && told.size() < 3; i++) {
                Thread.sleep(20);
            }
            assertEquals(Arrays.asList("error 3", "Room u1 u1", "error 1"), told);
            sdk.setOption(65543, 0);
        } finally {
            // Stopping in finally releases the port even when an assertion fails.
            server.stop(0);
        }
    }
}
