package unity.mapping;

import org.w3c.dom.Node;

import unity.annotation.CommonMethods;

/**
 * A function known independently of any dialect, from a Function element of the mapping XML
 * (attributes Name, Params and Type). A function with no parameters may be written without
 * parentheses, e.g. CURRENT_DATE.
 */
public class GlobalFunction {
    private String name;
    private int numParameters;
    private int returnType;

    public void importXML(Node n) {
        // The name is upper-cased because DatabaseMapping.getFunction upper-cases the name before
        // looking it up.
        name = CommonMethods.getAttribute(n, "Name").toUpperCase();
        // Params and Type are read with 0 passed as the default argument.
        numParameters = CommonMethods.getIntAttribute(n, "Params", 0);
        returnType = CommonMethods.getIntAttribute(n, "Type", 0);
    }

    public String getName() {
        return name;
    }

    public int getNumParameters() {
        return numParameters;
    }

    /**
     * The java.sql.Types code of the result.
     */
    public int getReturnType() {
        return returnType;
    }
}
