package app.dlna.sdk.core.connection;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;

/**
 * Builds the XML property list body of a v2 request. An array is opened with createArray,
 * its items (dictionaries) filled with putItem*, and added to the list by closeArray.
 */
public class PlistBuilder {
    private final NSDictionary root = new NSDictionary();
    private NSDictionary[] items;

    public void putString(String key, String value) {
        root.put(key, value);
    }

    public void putInt(String key, int value) {
        root.put(key, value);
    }

    public void createArray(String key, int size) {
        items = new NSDictionary[size];
        for (int i = 0; i < size; i++) {
            items[i] = new NSDictionary();
        }
    }

    public void putItemInt(String key, int index, String name, int value) {
        items[index].put(name, value);
    }

    public void putItemString(String key, int index, String name, String value) {
        items[index].put(name, value);
    }

    public void closeArray(String key) {
        root.put(key, new NSArray(items));
    }

    public String build() {
        return root.toXMLPropertyList();
    }
}
