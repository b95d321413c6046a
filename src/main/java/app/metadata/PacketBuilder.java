/*
 * Collects item fields through setters, lets a mark method fill defaults for a media type, and
 * build concatenates them into one DIDL-Lite item. User-supplied text is XML-escaped; class and
 * protocol info are inserted raw.
 */
package app.metadata;

/**
 * Builds the DIDL-Lite metadata that goes with a DLNA SetAVTransportURI. The protocol info is
 * written as given, quotes included.
 */
public class PacketBuilder {
    /**
     * Fields with "" defaults may be left unset. itemId falls back to "0" in build, while title,
     * itemClass and protocolInfo are the fields the mark methods fill.
     */
    private String userAgent = "";
    private String title;
    private String creator = "";
    private String itemId;
    private String restricted = "1";
    private String searchable = "0";
    private String itemClass;
    private String protocolInfo;
    private String url = "";
    /**
     * 0 or less leaves the size attribute out.
     */
    private int size;

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    /** The item id. */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public void setRestricted(String restricted) {
        this.restricted = restricted;
    }

    public void setSearchable(String searchable) {
        this.searchable = searchable;
    }

    public void setClass(String itemClass) {
        this.itemClass = itemClass;
    }

    public void setProtocolInfo(String protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** The mark methods fill in what was not set for that media type. */
    public void markVideo() {
        mark("DLNA-Video", "object.item.videoItem", "video/mp4");
    }

    public void markPhoto() {
        mark("DLNA-Photo", "object.item.imageItem.photo", "image/jpeg");
    }

    public void markAudio() {
        mark("DLNA-Music", "object.item.audioItem.musicTrack", "audio/mpeg");
    }

    private void mark(String title, String itemClass, String mime) {
        if (this.title == null) this.title = title;
        if (this.itemClass == null) this.itemClass = itemClass;
        // Quotes and a trailing space are part of the value, because build writes it right after
        // protocolInfo= and appends size directly. For a video of size 1000 this gives
        // protocolInfo="http-get:*:video/mp4:*" size="1000".
        if (protocolInfo == null) protocolInfo = "\"http-get:*:" + mime + ":*\" ";
    }

    /** escaped: XML-escaped once more, ready to stand as the text of a SOAP argument. */
    public String build(boolean escaped) {
        // itemClass and protocolInfo go in unescaped; restricted and searchable are written as
        // set.
        String didl = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
                + "<item id=\"" + escape(itemId == null ? "0" : itemId) + "\" parentID=\"0\" restricted=\""
                + restricted + "\" searchable=\"" + searchable + "\">"
                + "<dc:title>" + escape(title) + "</dc:title><dc:creator>" + escape(creator)
                + "</dc:creator><dc:publisher>" + escape(userAgent) + "</dc:publisher><upnp:class>" + itemClass
                + "</upnp:class><res protocolInfo=" + protocolInfo + (size > 0 ? "size=\"" + size + "\"" : "")
                + ">" + escape(url) + "</res></item></DIDL-Lite>";
        // A second escape turns, for example, &lt; into &amp;lt;, so the whole document survives
        // as element text.
        return escaped ? escape(didl) : didl;
    }

    public static String escape(String s) {
        // & is replaced first so the entities added afterwards are not escaped again; ' is left as
        // it is.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
