package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/**
 * What one dialect writes for a key (a function, an operator or a #...# construct), from a Map
 * element of a Database in the mapping XML: &lt;Map Key="#LIMIT#"&gt;LIMIT $1&lt;/Map&gt;. In the text,
 * $1, $2, ... stand for the parameters. An empty text means the key is supported and written in
 * the default form KEY(p1, p2, ...).
 */
public class DatabaseFunction {
    private String signature;
    private String exprText;

    /**
     * The text is taken as written, without trimming, so " AS " keeps its spaces.
     */
    public void importXML(Node n) {
        // The key is stored in upper case because DatabaseMapping.find upper-cases the key it
        // looks up.
        signature = CommonMethods.getAttribute(n, "Key").toUpperCase();
        exprText = n.getTextContent();
    }

    public String getSignature() {
        return signature;
    }

    public String getExprText() {
        return exprText;
    }
}
