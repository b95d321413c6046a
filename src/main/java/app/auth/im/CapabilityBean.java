/*
 * Carries a device's network capability values and turns them into a JSONObject under the short
 * keys pol, localip, localport and bssid.
 */
package app.auth.im;

import com.ixvotro.sdk.source.Logger;

import org.json.JSONObject;

public class CapabilityBean {
    public String policy;
    public String bssid;
    public String localIp;
    public String localPort;

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so unset fields are left out of
            // the output.
            json.put("pol", policy);
            json.put("localip", localIp);
            json.put("localport", localPort);
            json.put("bssid", bssid);
        } catch (Exception e) {
            Logger.log("CapbilityBean", e);
        }
        return json;
    }
}
