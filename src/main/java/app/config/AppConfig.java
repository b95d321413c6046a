/*
 * Holds process-wide settings and identity values in one lazily created instance whose fields are
 * mostly public and set directly by callers. init must run before getContext, paths, getUuid,
 * getDeviceId or clientId give usable values. It keeps the application context, builds file paths
 * under the app's files directory, and loads a persisted uuid or creates one, which also becomes
 * clientId. The client session id is random per instance and replaced on each refresh.
 */
package app.config;

import android.content.Context;

import app.auth.im.SourceDataReport;
import app.util.PathUtil;
import com.ixvotro.sdk.source.api.StatusListener;
import net.http.ExtraSettings;
import net.http.HttpRequest;

import java.util.UUID;

public class AppConfig {
    private static AppConfig instance;
    public String label = "";
    public ExtraSettings extraSettings;
    public HttpRequest settings;
    public String appKey;
    public String appSecret;
    public String userId;
    public String tUid;
    public String token;
    public String uid;
    public boolean enabled;
    public String serverListVersion;
    public String clientId;
    public String staffName;
    public String staffId;
    public Boolean filterTv501Ver;
    public String macAddress = "02:00:00:00:00:00";
    public PathUtil paths;
    private Context context;
    private String uuid;
    private String urlId;
    /**
     * Random per instance; refresh replaces it, so callers should read it through
     * getClientSessionId rather than cache it.
     */
    private String clientSessionId = UUID.randomUUID().toString();
    private StatusListener statusListener;

    /**
     * Synchronized so two threads making the first call share a single instance.
     */
    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    /**
     * Keeps the application context and this phone's uuid, made once and kept in ConfigHelper.
     */
    public static void init(Context context) {
        AppConfig config = getInstance();
        config.context = context.getApplicationContext();
        config.paths = new PathUtil(config.context.getFilesDir());
        // On first launch nothing is stored, so a random uuid is made and saved; later launches
        // reuse it, keeping the id stable across runs.
        config.uuid = ConfigHelper.getInstance().getString("uuid", null);
        if (config.uuid == null) {
            config.uuid = UUID.randomUUID().toString();
            ConfigHelper.getInstance().putString("uuid", config.uuid);
        }
        // Overwritten on every init, so any clientId set before init is lost.
        config.clientId = config.uuid;
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appKey;
    }

    public String getAppIdHex() {
        // String.valueOf turns a null appKey into "null" rather than throwing; a negative hashCode
        // prints as eight hex digits in two's complement.
        return Integer.toHexString(String.valueOf(appKey).hashCode());
    }

    public String getUid() {
        return uid;
    }

    public String getUserId() {
        return userId;
    }

    public String getUuid() {
        return uuid;
    }

    public String getDeviceId() {
        // Drops the dashes and keeps the first 12 hex characters, e.g. "123e4567-e89b-..." gives
        // "123e4567e89b"; before init uuid is null, "null" has 4 characters and substring(0, 12)
        // throws.
        return String.valueOf(uuid).replace("-", "").substring(0, 12);
    }

    public String getMac() {
        return macAddress;
    }

    public String getSdkVersion() {
        return "3.18.80";
    }

    public String getUserAgent() {
        return "ZenlerenSDK/" + getSdkVersion() + " Android";
    }

    /**
     * "1" unless the filter for older receivers is set.
     */
    public String getCarouselSupport() {
        // Boolean.TRUE.equals treats an unset (null) filter like false, giving "1".
        return Boolean.TRUE.equals(filterTv501Ver) ? "0" : "1";
    }

    public String getUrlId() {
        return urlId;
    }

    public void setUrlId(String urlId) {
        this.urlId = urlId;
    }

    public String getClientSessionId() {
        return clientSessionId;
    }

    /**
     * Starts a new client session.
     */
    public void refresh() {
        clientSessionId = UUID.randomUUID().toString();
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    public SourceDataReport getMonitor() {
        return SourceDataReport.getInstance();
    }
}
