// A stand-in for the UPnP library's URL helper, which the served build of the library lacks.
package lib.util;

import java.nio.charset.StandardCharsets;

public class UrlUtils {
    /**
     * Percent-encodes what may not stand in a URL as it is (spaces, quotes, non-ASCII), keeping
     * the URL's own delimiters and any existing escapes: "http://h/a b/é" gives "http://h/a%20b/%C3%A9".
     */
    public static String encode(String url) {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if (c > 0x20 && c < 0x7f && "\"<>\\^`{|}".indexOf(c) < 0) {
                sb.append((char) c);
            } else {
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }
}
