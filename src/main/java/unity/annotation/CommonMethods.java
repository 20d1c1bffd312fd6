package unity.annotation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Static DOM helpers shared by the readers and writers of the sources file, the schema files and
 * the dialect mapping.
 */
public class CommonMethods {

    /**
     * Returns the text of a node with surrounding whitespace removed: the text content of an
     * element or the value of an attribute.
     */
    public static String getName(Node n) {
        // Trimming drops the newlines and indentation around element text, such as a view query.
        return n.getTextContent().trim();
    }

    /**
     * Returns the text of a node parsed as an int.
     */
    public static int getIntName(Node n) {
        // Empty or non-numeric text throws NumberFormatException.
        return Integer.parseInt(getName(n));
    }

    /**
     * Returns the value of the named attribute of an element, or null when it has none.
     */
    public static String getAttribute(Node n, String name) {
        // n must be an element; other DOM nodes have no attribute map and getAttributes returns
        // null for them.
        Node a = n.getAttributes().getNamedItem(name);
        return a == null ? null : a.getNodeValue();
    }

    /**
     * Returns the int value of the named attribute, or def when the element has none.
     */
    public static int getIntAttribute(Node n, String name, int def) {
        String s = getAttribute(n, name);
        // A present but non-numeric value throws NumberFormatException instead of falling back to
        // def.
        return s == null ? def : Integer.parseInt(s.trim());
    }

    /**
     * Returns the child elements with the given name, in document order.
     */
    public static ArrayList<Node> getChildren(Node n, String name) {
        ArrayList<Node> list = new ArrayList<Node>();
        // Only direct children are scanned, not deeper descendants; text and comment nodes never
        // match because their DOM node names start with '#'.
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeName().equals(name))
                list.add(c);
        }
        return list;
    }

    /**
     * Reads the property child elements (name and value attributes) of n into props.
     */
    public static void importProperties(Node n, Map<String, Object> props) {
        // A property without a value attribute stores null, and a repeated name keeps the last
        // value.
        for (Node p : getChildren(n, "property"))
            props.put(getAttribute(p, "name"), getAttribute(p, "value"));
    }

    /**
     * Writes every String-valued entry of props as a property child element of e. Other values,
     * such as the "matches" list of a stand-in table, are not written.
     */
    public static void exportProperties(Element e, Map<String, Object> props) {
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            // Non-String entries are skipped, so they do not survive a write and reload.
            if (entry.getValue() instanceof String) {
                Element p = addElement(e, "property");
                p.setAttribute("name", entry.getKey());
                p.setAttribute("value", (String) entry.getValue());
            }
        }
    }

    /**
     * Parses an XML document, closes the stream and returns the root element. Parser errors are
     * reported as IOExceptions.
     */
    public static Element parse(InputStream in) throws IOException {
        // try-with-resources closes the stream even when parsing fails.
        try (InputStream is = in) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            // Wrapping lets callers handle every parser failure as a single IOException.
            throw new IOException(e);
        }
    }

    /**
     * Creates an empty document and returns its root element with the given name.
     */
    public static Element newDocument(String rootName) throws IOException {
        try {
            org.w3c.dom.Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement(rootName));
            return doc.getDocumentElement();
        } catch (ParserConfigurationException e) {
            throw new IOException(e);
        }
    }

    /**
     * Appends a new child element to parent and returns it.
     */
    public static Element addElement(Element parent, String name) {
        // The element is created by the parent's own document; DOM rejects appending a node from
        // another document.
        Element e = parent.getOwnerDocument().createElement(name);
        parent.appendChild(e);
        return e;
    }

    /**
     * Sets an attribute to the text of value. A null value writes no attribute.
     */
    public static void setAttribute(Element e, String name, Object value) {
        if (value != null)
            e.setAttribute(name, value.toString());
    }

    /**
     * Writes the whole document of the element to a file, indented.
     */
    public static void write(Element e, File f) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            // Sets the indent width to two spaces; INDENT alone leaves the width to the
            // transformer.
            t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
            // Writes the element's owning document, so any element of it writes the whole file
            // from its root.
            t.transform(new DOMSource(e.getOwnerDocument()), new StreamResult(f));
        } catch (TransformerException ex) {
            throw new IOException(ex);
        }
    }
}
