// A stand-in for the UPnP library's XML node (not served): one element, its text and its children.
package lib.xml;

import java.util.ArrayList;
import java.util.List;

public class Node {
    public final String name;
    public String value = "";
    public final List<Node> children = new ArrayList<>();
    /** On a root node: the URL the document was read from. */
    public String location;

    public Node(String name) {
        this.name = name;
    }

    public Node getNode(String name) {
        for (Node n : children) {
            if (n.name.equals(name)) return n;
        }
        return null;
    }

    public String getNodeValue(String name) {
        Node n = getNode(name);
        return n == null ? "" : n.value;
    }

    /** The first node of this name at any depth, this one included. */
    public Node find(String name) {
        if (this.name.equals(name)) return this;
        for (Node n : children) {
            Node f = n.find(name);
            if (f != null) return f;
        }
        return null;
    }
}
