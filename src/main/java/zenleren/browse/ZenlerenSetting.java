package zenleren.browse;

/**
 * The SDK's start settings: app key and secret (both required), user id and tUid.
 */
public class ZenlerenSetting {
    private final String appKey;
    private final String appSecret;
    private final String userId;
    private final String tUid;

    public ZenlerenSetting(String appKey, String appSecret, String userId, String tUid) {
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.userId = userId;
        this.tUid = tUid;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getUserId() {
        return userId;
    }

    public String getTUid() {
        return tUid;
    }
}
