package unity.annotation;

import java.util.HashMap;

import org.w3c.dom.Element;

/**
 * A view of the "unity" database: a table whose rows are given by a stored query, which the
 * parser expands as a subquery wherever the view is referenced.
 */
public class SourceView extends AnnotatedSourceTable {
    private String query;

    public SourceView(String tableCatalog, String tableSchema, String viewName, String tableType,
            HashMap<String, SourceField> fields, String query) {
        // A view has no remarks.
        super(tableCatalog, tableSchema, viewName, tableType, fields, null);
        this.query = query;
    }

    public String getQuery() {
        return query;
    }

    /**
     * Writes the table element with the query as the text of a query child element.
     */
    public Element exportXML(Element database) {
        Element e = super.exportXML(database);
        // The query element comes after the fields and foreign keys that super.exportXML wrote.
        CommonMethods.addElement(e, "query").setTextContent(query);
        return e;
    }
}
