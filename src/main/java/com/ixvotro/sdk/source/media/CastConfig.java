/*
 * Holds the options a mirror or photo session starts with as public fields, and each setter only
 * assigns its field. Nothing in this class checks or combines the values.
 */
package com.ixvotro.sdk.source.media;

/**
 * What a mirror or photo session is started with (PlayerInfo's options by their key ids).
 */
public class CastConfig {
    /**
     * The four numbered options are boxed Booleans, so they start as null rather than false.
     * Looping and push are primitives and start as false.
     */
    public Boolean option1048625;
    public Boolean option1048673;
    public Boolean option1048592;
    public Boolean option1048658;
    public boolean looping;
    public boolean push;
    public String sessionId;
    public String sessionName;
    public String statType;

    public void setOption1048625(Boolean value) {
        option1048625 = value;
    }

    public void setOption1048673(Boolean value) {
        option1048673 = value;
    }

    public void setOption1048592(Boolean value) {
        option1048592 = value;
    }

    public void setOption1048658(Boolean value) {
        option1048658 = value;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setPush(boolean push) {
        this.push = push;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setStatType(String statType) {
        this.statType = statType;
    }
}
