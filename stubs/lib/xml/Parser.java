// A stand-in for the UPnP library's XML parser (not served): reads a document from a URL or a stream into Nodes.
package lib.xml;

import org.w3c.dom.Element;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

public class Parser {
    private static final Parser instance = new Parser();

    public static Parser getInstance() {
        return instance;
    }

    public Node parse(URL url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            Node root = parse(in);
            root.location = url.toString();
            return root;
        } finally {
            c.disconnect();
        }
    }

    /** Element names lose their namespace prefix. */
    public Node parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        return toNode(f.newDocumentBuilder().parse(in).getDocumentElement());
    }

    private static Node toNode(Element e) {
        Node n = new Node(e.getLocalName());
        StringBuilder text = new StringBuilder();
        for (org.w3c.dom.Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element) {
                n.children.add(toNode((Element) c));
            } else if (c.getNodeType() == org.w3c.dom.Node.TEXT_NODE || c.getNodeType() == org.w3c.dom.Node.CDATA_SECTION_NODE) {
                text.append(c.getNodeValue());
            }
        }
        n.value = text.toString().trim();
        return n;
    }
}
