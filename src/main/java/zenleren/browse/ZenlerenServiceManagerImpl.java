/*
 * init checks the settings, writes the keys and user ids into AppConfig, reports the initial auth
 * result, registers a connectivity receiver, and then creates the BrowserManager that browse calls
 * forward to. setOption sends integer option codes to small setters. Each setter receives Object
 * varargs, checks the runtime types of the leading values, and mostly answers 1 when a value is
 * taken and 0 otherwise. The teardown code answers null. AuthListenerImpl writes authSuccess and
 * errorCode; browse and addPinCodeServiceInfo read them.
 */
package zenleren.browse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.text.TextUtils;

import app.util.AppUtils;
import app.util.PathUtil;
import com.ixvotro.sdk.source.BuildFlags;
import com.ixvotro.sdk.source.Logger;
import com.ixvotro.sdk.source.api.StatusListener;
import com.ixvotro.sdk.source.api.AuthListener;
import com.ixvotro.sdk.source.browse.model.ServiceListener;
import com.ixvotro.sdk.source.browse.info.ServiceInfo;
import app.auth.im.AuthManager;
import app.auth.im.ConferenceConfig;
import app.auth.im.SourceDataReport;
import app.config.AppConfig;
import app.config.ConfigHelper;
import app.util.CodecUtils;

import java.io.File;
import java.util.List;

public class ZenlerenServiceManagerImpl implements ZenlerenServiceManager
{
    private static final String TAG = "ZenlerenServiceManagerImpl";
    /**
     * Used for config init, AuthManager init, the package-name check in browse, and registering
     * and unregistering the receiver.
     */
    private Context context;
    private int buildOption;
    private ServiceInfoManager serviceInfoManager;
    /**
     * Created in init before initSdk, which uses it through initAuth; authenticate, and so browse,
     * depend on it being set.
     */
    private ZenlerenServiceManagerImpl.AuthListenerImpl authCallback;
    private ConnectivityReceiver receiver;
    /**
     * Replaced only when absent or finished, so this instance drives at most one running
     * interaction thread at a time.
     */
    private InteractThread interactThread;
    /**
     * Written only by AuthListenerImpl; browse retries auth while this is false.
     */
    private boolean authSuccess;
    /**
     * The caller's auth listener: initAuth registers it with AuthManager, and AuthListenerImpl
     * forwards each result to it.
     */
    private AuthListener authListener;
    private BrowserManager browserManager;
    /**
     * Copied from AuthManager on each auth result; the value 402 stops browse from retrying.
     */
    private int errorCode;

    public ZenlerenServiceManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Answers a boxed 1 when a StatusListener is stored in AppConfig, and 0 for null or any other
     * type; null does not clear a listener stored earlier.
     */
    private Object setStatusListener(Object... values) {
        Logger.info(TAG, "LEBO_OPTION_27 value: " + values[0]);
        Object value0 = values[0];
        if (value0 == null) {
            return 0;
        }
        if (value0 instanceof StatusListener) {
            AppConfig.getInstance().setStatusListener((StatusListener) value0);
            return 1;
        }
        return 0;
    }

    /**
     * True only when none of the listed build flags is set; browse then narrows screenType to 0
     * unless a debug file exists.
     */
    private boolean isRestricted() {
        return !BuildFlags.isEmulator()
                && !BuildFlags.isPhone()
                && !BuildFlags.isTablet()
                && !BuildFlags.isDebug()
                && !BuildFlags.isDevBuild()
                && !BuildFlags.isTv()
                && !BuildFlags.isSimulator();
    }

    private int setInteractListener(Object... values) {
        try {
            // Expects the listener and the command list as the first two values; a wrong type or a
            // missing second value throws inside the try and ends in the 0 answer below.
            InteractListener listener = (InteractListener) values[0];
            List cmds = (List) values[1];
            if (listener == null || cmds == null)
            {
                Logger.warn(TAG, "setInteractListener values is Invalid");
                return 0;
            }
            
            // While the current thread is still running, the call falls through to the warning and
            // answers 0, so the new listener is not used.
            if (interactThread == null || interactThread.isFinished())
            {
                interactThread = new InteractThread(listener, cmds);
                interactThread.start();
                return 1;
            }
        } catch (Exception e) {
            Logger.error(TAG, e);
        }

        Logger.warn(TAG, "setInteractListener values is Invalid");
        return 0;
    }

    /**
     * Created on first use; setSearchCallback, addServiceInfo and addPinCodeServiceInfo all share
     * this one instance.
     */
    private ServiceInfoManager getServiceInfoManager() {
        if (serviceInfoManager == null) {
            serviceInfoManager = new ServiceInfoManager(context);
        }

        return serviceInfoManager;
    }

    private void validateSetting(ZenlerenSetting setting) {
        // Checked in order, so a null setting is reported before the key or secret;
        // TextUtils.isEmpty rejects both null and empty strings.
        if (setting == null) {
            throw new IllegalArgumentException("ZenlerenSetting can't be null");
        } else if (TextUtils.isEmpty(setting.getAppKey())) {
            throw new IllegalArgumentException("Appkey can't be empty");
        } else if (TextUtils.isEmpty(setting.getAppSecret())) {
            throw new IllegalArgumentException("AppSecret can't be empty");
        }
    }

    /**
     * Registers the caller's listener with AuthManager, then reports needUpdate through
     * authCallback as the result; init passes true, so authSuccess is true afterwards.
     */
    private void initAuth(final String appKey, final String appSecret, final String userId,
            final boolean needUpdate) {
        AuthManager.getInstance().init(context);
        AuthManager.getInstance().addPendingListener(authListener);
        authCallback.onAuthResult(needUpdate);
    }

    private int setAuthListener(Object... values) {
        Logger.info(TAG, "setAuthListener: " + values[0]);
        Object value0 = values[0];
        // null answers 1 and keeps the current listener; any value that is not an AuthListener
        // answers 0.
        if (value0 == null) {
            return 1;
        }
        if (value0 instanceof AuthListener) {
            authListener = (AuthListener) value0;
            return 1;
        }

        Logger.warn(TAG, "setAuthListener values is Invalid");
        return 0;
    }

    private void initSdk(ZenlerenSetting setting) {
        Logger.info(TAG,
                "SourceSDK appkey:" + setting.getAppKey() + " version:" + "3.18.80" + " commitId:"
                        + "0aa6b89" + " buildOption:" + buildOption);
        Logger.info(TAG, "DeviceInfo: " + "model:" + Build.MODEL + " androidVersion:"
                + Build.VERSION.RELEASE);
        // The config objects are initialised before their fields are written; the tUid is stored
        // only when non-empty, otherwise AppConfig keeps its earlier value.
        ConfigHelper.init(context);
        AppConfig.init(context);
        AppConfig.getInstance().appKey = setting.getAppKey();
        AppConfig.getInstance().appSecret = setting.getAppSecret();
        AppConfig.getInstance().userId = setting.getUserId();
        if (TextUtils.isEmpty(setting.getTUid())) {
            Logger.error(TAG, "tUid is empty");
        } else {
            AppConfig.getInstance().tUid = setting.getTUid();
        }

        initAuth(setting.getAppKey(), setting.getAppSecret(), setting.getUserId(), true); // 初始化认证
        // This receiver is unregistered by the teardown option in setOption.
        receiver = new ConnectivityReceiver();
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private int setFilterTv501Ver(Object... values) {
        Logger.info(TAG, "setFilterTv501Ver: " + values[0]);
        Object value0 = values[0];
        // null answers 1 without changing the flag; only a Boolean is stored.
        if (value0 == null) {
            return 1;
        }
        if (value0 instanceof Boolean) {
            AppConfig.getInstance().filterTv501Ver = (Boolean) value0;
            return 1;
        }

        Logger.warn(TAG, "setFilterTv501Ver values is Invalid");
        return 0;
    }

    private int setConferenceServerUrl(Object... values) {
        Logger.info(TAG, "setConferenceServerUrl: " + values[0]);
        if (values.length < 1) {
            Logger.info(TAG, "setConferenceServerUrl need more parameter");
            return 0;
        }

        Object value0 = values[0];
        if (value0 instanceof String) {
            String url = value0.toString();
            // Any value starting with "http" passes, https included; one trailing slash is
            // removed, so a value ending in "/api/" is stored ending in "/api".
            if (url.startsWith("http")) {
                if (url.endsWith("/")) {
                    url = url.substring(0, url.lastIndexOf("/"));
                }

                ConferenceConfig.serverUrl = url;
                // save runs after the static field is set, so the trimmed value is what gets
                // persisted.
                ConferenceConfig.save();
                return 1;
            }
        }

        Logger.warn(TAG, "setConferenceServerUrl values is Invalid");
        return 0;
    }

    private int setStaffInfo(Object... values) {
        if (values.length < 2) {
            Logger.info(TAG, "setStaffInfo need more parameter");
            return 0;
        }

        Object value0 = values[0];
        Object value1 = values[1];
        Logger.info(TAG, "setStaffInfo value0:" + value0 + " value1:" + value1);
        // Both values must be Strings, name first and id second; otherwise neither field changes
        // and the answer is 0.
        if (value0 instanceof String && value1 instanceof String) {
            AppConfig.getInstance().staffName = (String) value0;
            AppConfig.getInstance().staffId = (String) value1;
            return 1;
        }
        return 0;
    }

    private int setSearchCallback(Object... values) {
        Logger.info(TAG, "LEBO_OPTION_23 value: " + values[0]);
        Object value0 = values[0];
        // Creates the manager if needed; null clears the search callback and still answers 1.
        serviceInfoManager = getServiceInfoManager();
        if (value0 == null) {
            serviceInfoManager.setSearchCallback(null);
            return 1;
        }
        if (value0 instanceof SearchCallback) {
            serviceInfoManager.setSearchCallback((SearchCallback) value0);
            return 1;
        }

        return 0;
    }

    private int addServiceInfo(Object... values) {
        Logger.info(TAG, "LEBO_OPTION_24 value: " + values[0]);
        Object value0 = values[0];
        Object value1 = null;
        Object value2 = null;
        // The two Integers are read only when three or more values are passed; with fewer values,
        // or when either one is not an Integer, the single-argument constructor is used.
        if (values.length >= 3) {
            value1 = values[1];
            value2 = values[2];
        }

        if (value0 == null) {
            return 0;
        }
        if (value0 instanceof String) {
            serviceInfoManager = getServiceInfoManager();
            ServiceInfo info = null;
            if (value1 instanceof Integer && value2 instanceof Integer) {
                info = new ServiceInfo((String) value0, ((Integer) value1).intValue(),
                        ((Integer) value2).intValue());
            } else {
                info = new ServiceInfo((String) value0);
            }
            // Each accepted entry is marked enabled before it is handed to the manager.
            info.enabled = true;
            serviceInfoManager.addServiceInfo(info);
            return 1;
        }

        return 0;
    }

    @Override
    public Object setOption(int opt, Object... values) {
        Logger.info(TAG, "setOption option: " + OptionNames.getName(opt));

        // Rejecting a null or empty array here lets every setter read values[0] without its own
        // check; unknown codes answer null.
        if(values == null || values.length <= 0)
        {
            Logger.warn(TAG, "setOption invalid values");
            return 0;
        }
        switch (opt) {
            case 65539:
                return setInteractListener(values);

            case 65540:
                return setAuthListener(values);

            case 65541:
                return setFilterTv501Ver(values);

            case 65543:
                // Tears down browsing, the interaction thread and the receiver; the receiver is
                // nulled so a repeated call does not unregister it twice, while interactThread is
                // kept until a later setInteractListener finds it finished.
                if (browserManager != null) {
                    browserManager.release();
                    browserManager = null;
                }
                if (interactThread != null) {
                    interactThread.release();
                }

                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                    receiver = null;
                }
                return null;

            case 1048593:
                return setConferenceServerUrl(values);

            case 1048594:
                return setStaffInfo(values);

            case 1048611:
                return setSearchCallback(values);

            case 1048612:
                return addServiceInfo(values);

            case 1048615:
                return setStatusListener(values);

            default:
                return null;
        }
    }

    @Override
    public void browse(int screenType) {
        // Steps run in order: the mirror check, screen-type narrowing, an auth retry, then
        // forwarding.
        if (BuildFlags.isMirrorEnabled()) {
            Logger.warn(TAG, "browse mirror mode,ignore");
            return;
        }

        // Nothing is narrowed for this one package; on a restricted build, screenType becomes 0
        // unless a lebo_debug file exists in the configured storage path.
        if ("com.example.screenapp".equalsIgnoreCase(context.getPackageName())) {
            // nothing todo
        } else if (isRestricted()) {
            File file = new File(PathUtil.join(AppConfig.getInstance().paths.getPath("sdcard_hpplay"), "lebo_debug"));
            if (!file.exists()) {
                screenType = 0;
            }
        }

        Logger.info(TAG, "browse isAuthSuccess:" + authSuccess);
        // Retries on each browse while auth has failed, unless the last error code was 402; the
        // retry passes needUpdate false, so authSuccess is set to false again. This requires init
        // to have created authCallback.
        if (authSuccess == false && errorCode != 402) {
            Logger.info(TAG, "retry initAuth");
            authenticate(AppConfig.getInstance().appKey, AppConfig.getInstance().appSecret, AppConfig.getInstance().userId, false);
        }
        if (browserManager != null) {
            browserManager.browse(screenType);
        } else {
            Logger.warn(TAG, "browse BrowserManager is null");
        }
    }

    @Override
    public void setBrowseListener(ServiceListener browseListener) {
        if (browserManager != null) {
            browserManager.setBrowseListener(browseListener);
        }
    }

    @Override
    public void init(ZenlerenSetting setting) {
        // Debug builds log the source string's digest and store digests in AppUtils; non-debug
        // emulator and tablet builds instead get a fixed MAC address string in AppConfig.
        if (BuildFlags.isDebug()) {
            Logger.error("ZenlerenSetting",
                    CodecUtils.getSourceString() + "    md5Digest  " + CodecUtils.md5(CodecUtils.getSourceString()));
            AppUtils.setDigest(CodecUtils.md5(CodecUtils.getSourceString()));

            if (!TextUtils.isEmpty(AppUtils.getMd5(context))) {
                AppUtils.setMd5(CodecUtils.md5(AppUtils.getMd5(context)));
            }
        }
        else  if (BuildFlags.isEmulator() || BuildFlags.isTablet()) {
            AppConfig.getInstance().macAddress = "00:00:00:00:00:00";
        }
        // validateSetting throws before any state is written, authCallback must exist before
        // initSdk uses it, and browserManager is created last; setBrowseListener, browseByPinCode
        // and stopBrowse do nothing until it exists.
        validateSetting(setting); // 验证配置参数
        authCallback = new AuthListenerImpl();
        initSdk(setting);
        browserManager = new BrowserManager();
    }

    @Override
    public void addPinCodeServiceInfo(String pinCode, PinCodeListener listener) {
        // BuildFlags decides whether the current authSuccess counts as valid; on failure, the
        // listener gets error 3 with no data and nothing is queued.
        if (BuildFlags.isAuthValid(authSuccess)) {
            serviceInfoManager = getServiceInfoManager();
            serviceInfoManager.setPinCodeListener(listener);
            ServiceInfo serviceInfo = new ServiceInfo(pinCode);
            serviceInfoManager.addServiceInfo(serviceInfo);
        } else {
            if (listener != null) {
                listener.onError(3, null);
            }
            Logger.info(TAG, "addPinCodeServiceInfo auth failed");
        }
    }

    /**
     * Only needUpdate reaches the callback, which records it as the auth result.
     */
    public void authenticate(String appKey, String secretKey, String userId, boolean needUpdate) {
        authCallback.onAuthResult(needUpdate);
    }

    @Override
    public void browseByPinCode(String pinCode, PinCodeListener listener) {
        if (browserManager != null) {
            browserManager.browseByPinCode(pinCode, listener);
        }
    }

    @Override
    public void stopBrowse() {
        if (browserManager != null) {
            browserManager.stopBrowse();
        }
    }

    /**
     * Registered for connectivity changes in initSdk and unregistered by the teardown option;
     * onReceive takes no action.
     */
    private static class ConnectivityReceiver extends BroadcastReceiver  {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * An inner class, so it can write the outer authSuccess and errorCode; each result also copies
     * AuthManager's errorCode and is passed on to the caller's listener when one is set.
     */
    class AuthListenerImpl implements AuthListener {

        @Override
        public void onAuthResult(boolean valid) {
            authSuccess = valid;
            errorCode = AuthManager.getInstance().errorCode;
            if (authListener != null) {
                authListener.onAuthResult(valid);
            }
        }
    }
}
