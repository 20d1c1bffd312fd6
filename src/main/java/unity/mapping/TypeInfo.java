package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/**
 * One DBType of a dialect in the mapping XML, keyed by its Unity id (the java.sql.Types code),
 * e.g. &lt;DBType&gt;&lt;UnityId&gt;12&lt;/UnityId&gt;&lt;Name&gt;VARCHAR&lt;/Name&gt;&lt;/DBType&gt;.
 */
public class TypeInfo {
    private int unityId;

    /**
     * Reads the UnityId child element; others are skipped.
     */
    public void importXML(Node typeNode) {
        // Only direct children are examined. If several UnityId elements appear, the last wins;
        // with none, the id stays 0.
        for (Node n = typeNode.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("UnityId"))
                unityId = CommonMethods.getIntName(n);
        }
    }

    public int getUnityId() {
        return unityId;
    }
}
