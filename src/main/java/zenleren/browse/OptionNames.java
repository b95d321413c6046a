package zenleren.browse;

/**
 * Readable names of the setOption codes, for the log; unknown codes log as their number.
 */
public final class OptionNames {
    private OptionNames() {
    }

    public static String getName(int opt) {
        switch (opt) {
            case 65539: return "INTERACT_LISTENER";
            case 65540: return "AUTH_LISTENER";
            case 65541: return "FILTER_TV501_VER";
            case 65543: return "RELEASE";
            case 1048593: return "CONFERENCE_SERVER_URL";
            case 1048594: return "STAFF_INFO";
            case 1048611: return "SEARCH_CALLBACK";
            case 1048612: return "ADD_SERVICE_INFO";
            case 1048615: return "STATUS_LISTENER";
            default: return String.valueOf(opt);
        }
    }
}
