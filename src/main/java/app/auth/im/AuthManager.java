/*
 * Keeps one shared instance that, on init, reloads a cached verification JSON from ConfigHelper,
 * copies its token, uid, enabled flag and version into AppConfig, and maps named server addresses
 * into ConferenceConfig. Once a server list has been applied, it asks the imdns host for an IM
 * server through HttpClient. The callback stores the answer in ConferenceConfig and persists it,
 * or sends the request again on failure. init must run first, since analysisVerifyData writes
 * through the config field that init sets.
 */
package app.auth.im;

import android.content.Context;
import android.text.TextUtils;

import net.http.ExtraSettings;
import net.http.HttpClient;
import net.http.HttpRequest;
import com.ixvotro.sdk.source.api.AuthListener;
import app.config.AppConfig;
import app.config.ConfigHelper;
import app.util.CodecUtils;
import com.ixvotro.sdk.source.BuildFlags;
import com.ixvotro.sdk.source.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AuthManager {
    private static final String TAG = "AuthSDK";
    private static AuthManager instance;
    /**
     * Resolved once, when the class loads, from AppConfig's "sdcard_hpplay" path; the cache file
     * path below appends lecast.txt to it.
     */
    public static final String cacheDir = AppConfig.getInstance().paths.getPath("sdcard_hpplay");
    public static final String cacheFilePath = cacheDir + File.separator + "lecast.txt";
    private List<AuthListener> pendingListeners;
    private Context context;
    private AppConfig config;
    /**
     * Consecutive failed IM-server lookups, shared by all callbacks. From 0, three failures raise
     * it to 3 and the fourth resets it, so at most four requests go out in a row.
     */
    private int retryCount;
    private String version = "3.1";
    public int errorCode = -100;
    private boolean verifyFlag = false;
    private int timeout = 15;

    /**
     * Synchronized so that concurrent first callers get the same lazily created instance.
     */
    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    public void requestImServer() {
        // When the build flag disables the SDK, no request is sent and no retry happens.
        if (BuildFlags.isDisabled()) {
            return;
        }
        // The imdns base is whatever analysisVerifyData last stored from the "imdns" server entry.
        String url = ConferenceConfig.imdns + "/Author/GetImServer";
        Map<String, String> params = new HashMap<>();
        params.put("uid",AppConfig.getInstance().getUid());
        params.put("appid",AppConfig.getInstance().getAppId());
        params.put("token",AppConfig.getInstance().token);
        String entity = CodecUtils.encodeParams(params);
        Logger.log(TAG, "imdns url-->" + url);
        Logger.log(TAG, "imdns entity-->" + entity);
        HttpRequest request = new HttpRequest(url, entity);
        ExtraSettings callback = new ExtraSettings() {
            @Override
            public void onResult(HttpRequest request) {
                Logger.log(TAG, "updateIMRoot result-->" + request.response.body);
                // A transport status other than 0, an empty body, a JSON status other than 200, a
                // missing data object or a parse error all fall through to the retry block below.
                if (request.response.status == 0) {
                    String body = request.response.body;
                    if (!TextUtils.isEmpty(body)) {
                        try {
                            JSONObject json = new JSONObject(body);
                            int status = json.optInt("status");
                            if (status == 200) {
                                JSONObject data = json.optJSONObject("data");
                                if (data != null) {
                                    retryCount = 0;
                                    ConferenceConfig.server = data.optString("server");
                                    // Stored as "<current millis>@<server>", so a reader can tell
                                    // how old the cached server is.
                                    ConfigHelper.getInstance().putString(
                                            "ImServer",
                                            System.currentTimeMillis() + "@" + ConferenceConfig.server);
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(TAG, e);
                        }
                    }
                }

                // Retry up to three times, then reset the counter
                if (retryCount < 3) {
                    requestImServer();
                    retryCount++;
                } else {
                    retryCount = 0;
                }
            }
        };
        HttpClient.getInstance().send(request, callback);
    }

    /**
     * A null response or null data returns before anything is written, which leaves AppConfig and
     * ConferenceConfig as they were.
     */
    private void analysisVerifyData(VerifyResponse verifyResponse) {
        Logger.log(TAG, "analysisVerifyData");
        if (verifyResponse == null || verifyResponse.data == null) {
            return;
        }
        config.token = verifyResponse.data.token;
        config.uid = String.valueOf(verifyResponse.data.uid);
        version = verifyResponse.data.version;
        config.enabled = verifyResponse.data.enabled;
        // The IM lookup below starts only from here, so a cached response without a server list
        // never triggers one.
        if (verifyResponse.data.serverList != null && verifyResponse.data.serverList.servers != null) {
            config.serverListVersion = "" + verifyResponse.data.serverList.version;
            List<VerifyResponse.VerifyData.ServerList.ServerEntry> servers = verifyResponse.data.serverList.servers;
            for (VerifyResponse.VerifyData.ServerList.ServerEntry server : servers) {
                String name = server.name;
                String address = server.address;
                if (TextUtils.isEmpty(address)) {
                    continue;
                }
                if (!address.startsWith("http")) {
                    address = "http" + "://" + address;
                }
                // Names match case-insensitively. Unknown names are ignored, and a later entry
                // with the same name overwrites an earlier one.
                if ("report".equalsIgnoreCase(name)) {
                    ConferenceConfig.report = address;
                } else if ("gslb".equalsIgnoreCase(name)) {
                    ConferenceConfig.gslb = address;
                } else if ("imdns".equalsIgnoreCase(name)) {
                    ConferenceConfig.imdns = address;
                } else if ("ad".equalsIgnoreCase(name)) {
                    ConferenceConfig.ad = address;
                } else if ("adengine".equalsIgnoreCase(name)) {
                    ConferenceConfig.adEngine = address;
                } else if ("devicemgr".equalsIgnoreCase(name)) {
                    ConferenceConfig.deviceMgr = address;
                } else if ("pin".equalsIgnoreCase(name)) {
                    ConferenceConfig.pin = address;
                } else if ("shorturl".equalsIgnoreCase(name)) {
                    ConferenceConfig.shortUrl = address;
                }
            }
            // Applied only after every address is set, so the following requestImServer uses the
            // new imdns value.
            ConferenceConfig.apply();
            requestImServer();
        }
    }

    public void init(Context context) {
        this.context = context;
        config = AppConfig.getInstance();
        ConfigHelper.getInstance();
        // The verification JSON cached under "sdk_verify". A missing value only logs a warning,
        // and a malformed one is logged and skipped.
        String preVerifyData = ConfigHelper.getInstance().getString("sdk_verify",null);
        if (!TextUtils.isEmpty(preVerifyData)) {
            try {
                JSONObject preVerifyJson = new JSONObject(preVerifyData);
                VerifyResponse verifyResponse = new VerifyResponse(preVerifyJson);
                analysisVerifyData(verifyResponse);
            } catch (Exception e) {
                Logger.log(TAG, "AuthSDK preVerifyData parser error", e);
            }
        }else{
            Logger.warn(TAG, "AuthSDK preVerifyData is empty");
        }
    }


    public void addPendingListener(AuthListener listener) {
        if (listener == null) {
            return;
        }
        // The list is created on first use, and null listeners are dropped before it.
        if (pendingListeners == null) {
            pendingListeners = new ArrayList<>();
        }
        pendingListeners.add(listener);
    }

}
