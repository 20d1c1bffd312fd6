package snow.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.generic.jdbc.Parameter;
import unity.generic.query.QueryBuilder;
import unity.generic.query.WebQuery;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQCondNode;
import unity.query.LQExprNode;
import unity.query.LQLimitNode;
import unity.query.LQNode;
import unity.query.LQOrderByNode;
import unity.query.LQProjNode;
import unity.query.LQTreeConstants;
import unity.util.StringFunc;

public class SNowBuilder extends QueryBuilder {

    public SNowBuilder(String serverURL, LQNode startNode) {
        super(serverURL, startNode);
    }

    public SNowQuery toQuery() throws SQLException {
        SNowQuery query = new SNowQuery("");
        processNode(query, startNode);
        return query;
    }

    /**
     * Processes a projection
     *
     * @param node  The projection to process
     * @param query The query to add the projection to
     * @throws SQLException
     */
    @Override
    protected void buildProjection(LQProjNode node, WebQuery query) throws SQLException {
        // Only the first projection in the tree is translated; any other projection node is left
        // to the engine.
        if (node != firstProj) {
            return;
        }

        query.setProjection(node);

        // store the included fields in a hash
        ArrayList<LQExprNode> expressions = node.getExpressions();

        HashMap<String, LQExprNode> fields = new HashMap<String, LQExprNode>();

        for (LQExprNode field : expressions) {
            // An AS_IDENTIFIER node wraps the real expression, so its first child is examined instead.
            if (field.getType() == LQTreeConstants.AS_IDENTIFIER) {
                field = (LQExprNode) field.getChild(0);
            }

            // ARITHMETICFUNCTION and EXPRESSION nodes are computed and are rejected, because only plain
            // fields or * can be sent to the server.
            if (field.getType() == LQTreeConstants.ARITHMETICFUNCTION) {
                throw new SQLException("Expressions in projection are not supported.");
            } else if (field.getType() == LQTreeConstants.EXPRESSION) {
                field = (LQExprNode) field.getContent();
                throw new SQLException("Expressions in projection are not supported.");
            } else { // single field
                String fieldFullName = field.toString();
                String[] components = StringFunc.divideId(fieldFullName);
                String name = components[0];
                // For a qualified name like t.col only the last part is kept, so fields match the
                // table's bare column names.
                if (components.length > 1) {
                    name = components[components.length - 1];
                }

                // at this point, we only properly support SELECT * or including fields explicitly
                // support for renaming a field (e.g. table.".".field AS newName) is not supported (it does not produce
                // the correct new name in the final projection).
                if (name.equals("*")) {
                    // Once * appears the remaining expressions are not scanned, and every column
                    // in the table is taken below.
                    node.setSelectAll(true);
                    break;
                } else {
                    fields.put(name, field);
                }

            }
        }

        Iterator<SourceField> it = table.fieldIterator();
        // The array is sized by the projected expressions, so each table column matched here needs
        // a matching expression; with * it holds every column.
        Attribute[] attr = new Attribute[node.isSelectAll() ? table.getNumFields() : expressions.size()];
        int pos = 0;

        StringBuilder exclude = new StringBuilder();

        while (it.hasNext()) {
            SourceField sf = it.next();

            String fieldName = sf.getColumnName();
            LQExprNode field = fields.get(fieldName);
            if (field == null) {
                // A column whose stored name is unquoted may have been written quoted in the
                // query, so the delimited form is also tried.
                field = fields.get(StringFunc.delimitName(fieldName, '"'));
            }

            if (field == null && !node.isSelectAll()) {
                // Ignore the field if it was not specified by the user
                // With the right query properties, we will exclude this
                if (exclude.length() > 0) {
                    exclude.append(",");
                }

                // Unselected columns are gathered as a comma list, for example "a,b", so the
                // server can omit them.
                exclude.append(fieldName);
                continue;
            }

            GQFieldRef fref = field == null ? null : (GQFieldRef) field.getContent();

            attr[pos++] = new Attribute(fieldName, sf.getDataType(), sf.getColumnDisplaySize(), fref);
        }

        Relation relation = new Relation(attr);
        query.setTableRelation(relation);
        relation.setProperty("name", table.getTableName());

        // Set the querie's relation after the table relation (so it can override the table relation)
        query.setRelation(relation);
        node.getChild(0).setOutputRelation(relation);

        if (exclude.length() > 0) {
            query.setParameter("__exclude_columns", exclude.toString());
        }
    }

    private String buildQueryStringCondition(LQNode left, LQNode right, int leftType, int rightType, String op) {
        // a field reference compared against a constant or a parameter
        if (leftType == LQTreeConstants.IDENTIFIER && (rightType == LQTreeConstants.CONSTANTEXPRESSION ||
                rightType == LQTreeConstants.STRING ||
                rightType == LQTreeConstants.INTEGER ||
                rightType == LQTreeConstants.REAL ||
                rightType == LQTreeConstants.LONG ||
                rightType == LQTreeConstants.BOOLEAN ||
                rightType == LQTreeConstants.DATE ||
                rightType == LQTreeConstants.TIME ||
                rightType == LQTreeConstants.TIMESTAMP ||
                rightType == LQTreeConstants.PARAMETER)) {

            String val;
            if (rightType == LQTreeConstants.DATE ||
                    rightType == LQTreeConstants.TIME ||
                    rightType == LQTreeConstants.TIMESTAMP) {
                // For DATE, TIME and TIMESTAMP the value comes from the node's reference, not from its
                // content.
                val = (String) right.getReference();
            } else if (rightType == LQTreeConstants.PARAMETER) {
                // If a parameter value is not available, the parameter node's own text is used
                // instead.
                Object value = Parameter.retrieveParameterValue(right.getContent());
                if (value == null) {
                    val = right.getContent().toString();
                } else {
                    val = value.toString();
                }
            } else {
                val = right.getContent().toString();
            }

            // The result is field, operator and value with no separator, for example priority=1;
            // quotes are removed from the value.
            return getFieldName(left.getContent()) + op +
                    StringFunc.removeQuotes(val);
        }

        return null;
    }

    /**
     * Processes a conditional expression
     *
     * @param condition the condition to process
     * @param query     The query to add the expression to
     * @throws SQLException
     */
    @Override
    protected void buildExpression(LQCondNode condition, WebQuery query) throws SQLException {

        int type = condition.getType();

        // Only COMPARISON_OP conditions are accepted; any other condition type fails the whole query.
        if (type == LQTreeConstants.COMPARISON_OP) {

            LQNode left = condition.getChild(0);
            LQNode right = condition.getChild(1);
            String op = (String) condition.getContent();

            if (!op.equals("=") && !op.equals(">") && !op.equals("<") && !op.equals("!=") &&
                    !op.equals("<>") && !op.equals("<>") && !op.equals("<=") && !op.equals(">=")) {
                throw new SQLException("Operator " + op + " is not supported.");
            }

            int lType = left.getType();
            int rType = right.getType();

            String queryStr = buildQueryStringCondition(left, right, lType, rType, op);
            if (queryStr == null) { //change the order
                // A constant written on the left, as in 5 = field, is handled by swapping the two
                // sides.
                queryStr = buildQueryStringCondition(right, left, rType, lType, op);
            }

            // If both are non-constant expressions, throw an exception.
            if (queryStr == null) {
                throw new SQLException("Expression not supported: " + condition.toString());
            }

            //if the query already contains a WHERE condition (i.e., an expression),
            //append a ^ to separate the old expression with the new one
            String queryString = query.getParameter("__encoded_query");
            if (queryString != null) {
                // Each further condition is joined with ^, so successive WHERE terms build up as
                // a=1^b=2.
                queryString += "^" + queryStr;
            } else {
                queryString = queryStr;
            }
            query.setParameter("__encoded_query", queryString);

        } else
            throw new SQLException("Condition not supported: " + condition.toString());
    }

    /**
     * Process Order by
     *
     * @param node
     * @param query
     * @throws SQLException
     */
    @Override
    protected void buildOrderBy(LQOrderByNode node, WebQuery query) throws SQLException {
        //check that we got a single order by element
        if (node.getOrderNumChildren() > 1) {
            // Only one sort key is accepted because the query carries a single order-by parameter.
            throw new SQLException("ORDER BY only supports sorting on one field.");
        }

        //the order by expression, i.e., a column
        LQNode orderByExpr = node.getOrderChild(0);

        //check that what we got is a column (field reference)
        if (orderByExpr.getType() != LQTreeConstants.IDENTIFIER) {
            throw new SQLException("ORDER BY only supports sorting on one field with no expressions.");
        }

        // get the field we are ordering by (i.e., the condition)
        GQFieldRef fref = (GQFieldRef) orderByExpr.getContent();
        String fieldName = fref.toString();

        //based on the direction, set the appropriate parameter
        String sqlDirection = node.getDirection(0);
        if (sqlDirection.equals("DESC")) {
            query.setParameter("__order_by_desc", fieldName);
        } else {
            query.setParameter("__order_by", fieldName);
        }
    }

    /**
     * Processes a table
     *
     * @param node  The table to process
     * @param query The query to add the table to
     * @throws java.sql.SQLException
     */
    @Override
    protected void buildFrom(LQNode node, WebQuery query) throws SQLException {
        if (fromSeen) {
            // The flag keeps state between calls, so a second table in one query is an error.
            throw new SQLException("Two tables were received. The driver only supports single table queries.");
        } else {
            fromSeen = true;
        }

        GQTableRef tref = (GQTableRef) node.getContent();
        String tableName = tref.getTable().getTableName();

        query.setURL("https://" + serverURL + "/" + tableName + ".do?SOAP");

        table = tref.getTable();
    }

    /**
     * Sets the limit value for the query.
     *
     * @param node  The limit node to process
     * @param query The query to modify with the new limit
     * @throws java.sql.SQLException
     */
    @Override
    protected void buildLimit(LQLimitNode node, WebQuery query) throws SQLException {
        if (node.hasOffset()) {
            // LIMIT m OFFSET n ---> __first_row=n & __last_row=m+n
            int start = node.getStart();
            int count = node.getCount();

            // Send our values to the query
            query.setParameter("__first_row", "" + start);
            query.setParameter("__last_row", "" + (start + count));

        } else { // LIMIT m ---> __limit=m
            query.setParameter("__limit", "" + node.getCount());
        }
    }


    /**
     * Returns query string representation for a query.
     *
     * @return The current query in string format
     */
    public String toQueryString() throws SQLException {
        return toQuery().toString();
    }

    /**
     * Gets the query string
     *
     * @return The query string
     */
    @Override
    public String toString() {
        try {
            return toQueryString();
        } catch (Exception e) {
            e.printStackTrace();
            // toString cannot throw, so on failure it prints the trace and returns an empty
            // string.
            return "";
        }
    }
}
