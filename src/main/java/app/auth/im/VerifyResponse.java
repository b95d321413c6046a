/*
 * Parses the verify JSON into plain public fields with the opt* getters, so absent keys become
 * null, 0, false or "" rather than exceptions. The nesting is response, then data, then server
 * list, then entries; each level is built only when its object is present.
 */
package app.auth.im;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The auth server's verify answer, as AuthManager caches it.
 */
public class VerifyResponse {
    public VerifyData data;

    public VerifyResponse(JSONObject json) {
        JSONObject dataJson = json.optJSONObject("data");
        // A response without a data object leaves data null, so callers check it before reading
        // token or the server list.
        data = dataJson == null ? null : new VerifyData(dataJson);
    }

    public static class VerifyData {
        public String token;
        public long uid;
        public String version;
        public boolean enabled;
        public ServerList serverList;

        VerifyData(JSONObject json) {
            // The explicit null default makes an absent token or version null rather than "".
            token = json.optString("token", null);
            // uid falls to 0 and enabled to false when absent.
            uid = json.optLong("uid");
            version = json.optString("version", null);
            enabled = json.optBoolean("enabled");
            JSONObject list = json.optJSONObject("serverList");
            serverList = list == null ? null : new ServerList(list);
        }

        public static class ServerList {
            public int version;
            public List<ServerEntry> servers;

            ServerList(JSONObject json) {
                version = json.optInt("version");
                JSONArray array = json.optJSONArray("servers");
                // With no servers array, servers stays null rather than an empty list.
                if (array != null) {
                    servers = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject entry = array.optJSONObject(i);
                        // An entry without name or address gets "" for that field.
                        servers.add(new ServerEntry(entry.optString("name"), entry.optString("address")));
                    }
                }
            }

            public static class ServerEntry {
                public final String name;
                public final String address;

                ServerEntry(String name, String address) {
                    this.name = name;
                    this.address = address;
                }
            }
        }
    }
}
