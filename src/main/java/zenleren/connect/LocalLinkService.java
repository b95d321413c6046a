package zenleren.connect;

import app.dlna.control.BasePlayerControl;
import app.dlna.control.ZenlerenPlayerControl2;

/**
 * Type 5: the key-1 link of receivers whose entry has "vv" = "2". It connects and keeps the link
 * alive like ZenlerenConnection, and plays through ZenlerenPlayerControl2.
 */
public class LocalLinkService extends ZenlerenConnection {

    @Override
    BasePlayerControl createPlayer() {
        return new ZenlerenPlayerControl2();
    }

    @Override
    public int getProtocolType() {
        return 5;
    }
}
