package unity.query;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.regex.Matcher;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.functions.ConstantValue;
import unity.functions.Divide;
import unity.functions.ExprList;
import unity.functions.Expression;
import unity.functions.ExtractAttribute;
import unity.functions.ExtractAttributeParentQuery;
import unity.functions.F_Adddate;
import unity.functions.F_Bitand;
import unity.functions.F_Bitor;
import unity.functions.F_Bitxor;
import unity.functions.F_Cast;
import unity.functions.F_Ceiling;
import unity.functions.F_Datesub;
import unity.functions.F_Day;
import unity.functions.F_Greatest;
import unity.functions.F_Least;
import unity.functions.F_Length;
import unity.functions.F_Lower;
import unity.functions.F_Round;
import unity.functions.F_Substring;
import unity.functions.F_Trim;
import unity.functions.F_Upper;
import unity.functions.Function;
import unity.functions.Interval;
import unity.functions.Minus;
import unity.functions.Modulus;
import unity.functions.Multiply;
import unity.functions.Null;
import unity.functions.Plus;
import unity.functions.SubqueryValue;
import unity.functions.TableFunction;
import unity.generic.jdbc.Parameter;
import unity.jdbc.UnityDriver;
import unity.mapping.DatabaseMapping;
import unity.mapping.GlobalFunction;
import unity.operators.Operator;
import unity.util.StringFunc;

/**
 * This class defines an arithmetic expression as a logical node
 * in a logical tree for a query.
 *
 */
public class LQExprNode extends LQNode implements Cloneable {

    /** Test the serialVersionUID for a match when decoding */
    private static final long serialVersionUID = 1L;

    /** Packages searched when loading function classes by name */
    protected static String[] packages = {"unity.functions.",
    									  ""};

    /** Empty constructor */
    public LQExprNode() {
    }

    /** Copy constructor. */
    public LQExprNode(LQExprNode n) {
	super(n);
    }

    /** Returns the output type (java.sql.Types) of this expression */
    public int getOutputType() {
	if (type == STRING) {
	    return java.sql.Types.VARCHAR;
	}
	else if (type == INTEGER) {
	    return java.sql.Types.INTEGER;
	}
	else if (type == REAL) {
	    return java.sql.Types.DOUBLE;
	}
	else if (type == DATE) {
	    return java.sql.Types.DATE;
	}
	else if (type == TIME) {
	    return java.sql.Types.TIME;
	}
	else if (type == TIMESTAMP) {
	    return java.sql.Types.TIMESTAMP;
	}
	else if (type == IDENTIFIER) {
	    if ((content != null) && (content instanceof GQFieldRef)) {
		GQFieldRef fref = (GQFieldRef) content;
		SourceField sf = fref.getField();
		if (sf != null) {
		    return sf.getDataType();  // return the data type of the field
		}
	    }
	}
	else if (type == ARITHMETICFUNCTION) {
	    // For types that combine two operands, a VARCHAR on either side makes the result VARCHAR.
	    // Otherwise, the left type is used. For example, INTEGER with DOUBLE reports INTEGER.
	    LQExprNode leftExpr = (LQExprNode) getChild(0);
	    LQExprNode rightExpr = (LQExprNode) getChild(1);
	    int leftType = leftExpr.getOutputType();
	    int rightType = rightExpr.getOutputType();
	    //If one of the children returns VARCHAR, return VARCHAR
	    if ((leftType == java.sql.Types.VARCHAR) || (rightType == java.sql.Types.VARCHAR)) {
		return java.sql.Types.VARCHAR;
	    }
	    else {
		return leftType;
	    }
	}
	// Any type not listed, including a field whose source field is unknown, reports INTEGER.
	return java.sql.Types.INTEGER;
    }

    /** This function is used by the execution system to determine if
	the output string should be put in single quotes or not.  It
	returns true if the data type of the expression is a VARCHAR or
	char. */
    public boolean isString() {
    	int outputType = getOutputType();
    	return ((outputType == java.sql.Types.VARCHAR) || (outputType == java.sql.Types.CHAR));
    }

    public boolean isConstant() {
    	return (type == STRING || type == INTEGER || type == REAL || type == CONSTANTEXPRESSION);
    }

    /** Create the string for a date.  This adds the appropriate delimiter for the date
    	and formats the representation based on the type of date it represents (based on
    	the type stored, not the Java class of the type).
    	@return String representation of a date in an SQL query for the database. */
    private String processDate() {
    	String separator = "'";
    	// The delimiter comes from the mapping for the node's database. A non-Date content is
    	// written as-is, without delimiters.
    	separator = DatabaseMapping.getMappingText("#DATE_DELIMITER#", getDatabase(), this);

    	if (!(getContent() instanceof Date)) {
    		return getContent().toString();
    	}
    	Date dt = (Date) getContent();

    	if (type == DATE) {
    		// A new SimpleDateFormat is created on each call because that class is not
    		// thread-safe.
    		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
    		return separator + df.format(dt) + separator;
    	}
    	else if (type == TIME) {
    		DateFormat df = new SimpleDateFormat("HH:mm:ss");
    		return separator + df.format(dt) + separator;
    	}
    	else if (type == TIMESTAMP) {
    		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		return separator + df.format(dt) + separator;
    	}

    	return "ERROR";
    }

    /** Process the generateSQL clause when the node is an identifier.  Please see generateSQL
		for full details of function. */
    private String processIdentifier() {
	if (getContent() instanceof GQFieldRef) {
	    return ((GQFieldRef) getContent()).getLocalName();  // Use the local name
	}
	else
	    if (getContent() instanceof GQTableRef) {
		return ((GQTableRef) getContent()).getLocalName();  // Use the local name
	    }
	    else
		if (getContent() != null) {
		    return getContent().toString();
		}
	return "ERROR";
    }

    /** Process the generateSQL clause when the node type is AS.  Please see generateSQL
		for full details of function. */
    private String processAsIdentifier() {
    	String asText = DatabaseMapping.getMappingText("#AS#", getDatabase(),this);
    	String alias = getChild(1).generateSQL();

    	//Delimit the name if it is double quoted already - this handles spaces in names.
    	if(StringFunc.isDelimited(alias, '\"')){
    		char delimitChar = '\"';
    		if(getDatabase() != null && getDatabase().getDatabase() != null) {
    			delimitChar = getDatabase().getDatabase().getDelimitChar();
    		}
    		alias = StringFunc.delimitName(alias, delimitChar);
    	}

    	// if the alias is empty, no need to include it.
    	if(alias.equals("\"\"")) {
			 return getChild(0).generateSQL();
		 }

    	// use the 'AS' clause
		 return getChild(0).generateSQL() + asText +  alias;
    }

    /** This generates the SQL for the object.  To make it somewhat database independent, it
		needs to be called with a SQL mapping.  If no mapping is available, the base form
		is used. */
    public String generateSQL() {
        if (type == TABLE) {
            return ((GQTableRef) getContent()).getLocalName();    // use the local table name
        }
        else if (type == STRING) {
            String result = getContent().toString();
            // Escape backslashes for databases that define a backslash escape property
            if (getDatabase() != null) {
                GQDatabaseRef dbref = getDatabase();
                SourceDatabase db = dbref.getDatabase();
                if (db != null) {
                    Object val = dbref.getDatabase().getProperty("string_escape_backslash");
                    if (val != null) {
                        String pattern = val.toString();
                        // When the database defines string_escape_backslash, each backslash is
                        // preceded by that property's text. quoteReplacement keeps $ or \ in the
                        // property from being read as regex group syntax.
                        result = result.replaceAll("\\\\", Matcher.quoteReplacement('\\' + pattern));
                    }
                }
            }
            return result;
        }
        else if ((type == CONSTANTEXPRESSION) || (type == INTEGER) || (type == REAL) || (type == SQLPATTERN) ||
        		(type == ISCOMPARE) || (type == LONG)) {
            return getContent().toString();  // retrieve the exact constant.
        }
        else if (type == BOOLEAN) {
            return getContent().toString();
        }
        else if ((type == DATE) || (type == TIME) || (type == TIMESTAMP)) {
        	return processDate();
        }
        else if (type == IDENTIFIER) {
	    return processIdentifier();   // Break out into method to reduce complexity.
	}
        else if (type == AS_IDENTIFIER) {
    	    return processAsIdentifier();
        }
	else if (type == EXPRESSION) {
	    return ((LQExprNode) getContent()).generateSQL();  // generate the SQL for the subtree
	}
	else if (type == EXPRLIST) {
	    if (content instanceof java.util.ArrayList) {
		ArrayList<LQExprNode> exprList = (ArrayList<LQExprNode>) content;
		StringBuffer buf = new StringBuffer(100);
		buf.append('(');
		for (int i = 0; i < (exprList.size() - 1); i++) {
		    buf.append(exprList.get(i).generateSQL() + ", ");
		}
		if (exprList.size() > 0) {
		    buf.append(exprList.get(exprList.size() - 1).generateSQL());
		}
		buf.append(')');
		return buf.toString();
	    }
	}
	else if ((type == AGGREGATEFUNCTION) || (type == FUNCTION) || (type == DISTINCTAGGREGATEFUNCTION)) {
	    return DatabaseMapping.convert(this);
	}
	else if (type == TABLEFUNCTION) {
	    return DatabaseMapping.convertTableFunction(this);
	}
	else if (type == PARAMETER) {
	    // parameters are turned into constants
	    Object obj = getContent();
	    if (obj == null) {
		return "NULL";
	    }
	    else {
		if (!(obj instanceof Parameter)) {
		    return obj.toString();
		}
		else {
		    Parameter p = (Parameter) getContent();
		    if (p != null) {
			return p.toSQLString();
		    }
		}
	    }
	}
	else if (type == ARITHMETICFUNCTION) {
	    // Return an equivalent string concatenate statement if either operand is a string.
	    String op = getContent().toString();
	    LQExprNode leftExpr = (LQExprNode) getChild(0);
	    LQExprNode rightExpr = (LQExprNode) getChild(1);
	    // The operator || always concatenates. The operator + concatenates only when either side
	    // is a string, and the mapping supplies the database-specific CONCATENATE form.
	    if (op.equals("||") || (op.equals("+") && (leftExpr.isString() || rightExpr.isString()))) {
		ArrayList<String> param = new ArrayList<String>(2);
		// Non-string operands are cast to VARCHAR for this database
		if (!leftExpr.isString() && (leftExpr.database != null) &&
				(leftExpr.database.getDatabase() != null) && (leftExpr.database.getDatabase().getDatabaseId() == 71150500)) {
		    param.add("CAST(" + leftExpr.generateSQL() + " AS VARCHAR)");
		}
		else {
		    param.add(leftExpr.generateSQL());
		}
		if (!rightExpr.isString() && (rightExpr.database != null) &&
				(rightExpr.database.getDatabase() != null) && (rightExpr.database.getDatabase().getDatabaseId() == 71150500)) {
		    param.add("CAST(" + rightExpr.generateSQL() + " AS VARCHAR)");
		}
		else {
		    param.add(rightExpr.generateSQL());
		}
		String text = DatabaseMapping.convertUnity("CONCATENATE", this, param, this);
		return text;
	    }
	    else {
		// Return an equivalent bitwise operator (AND OR XOR) from the mappings.
		if (op.equals("|") || op.equals("&") || op.equals("^")) {
		    ArrayList<String> param = new ArrayList<String>(2);
		    param.add(leftExpr.generateSQL());
		    param.add(rightExpr.generateSQL());
		    String text = DatabaseMapping.convertUnity(op, this, param, this);
		    return text;
		}

		// add parenthesis.. the jdbc driver will remove them during output if necessary
		if ((parent != null) && (parent.getType() == ARITHMETICFUNCTION)) {
		    return "("+leftExpr.generateSQL() +
				getContent() + rightExpr.generateSQL() + ")";
		}
		else {
		    return leftExpr.generateSQL() +
			getContent() + rightExpr.generateSQL();
		}
	    }
	}
	else if (type == NULL || type == DEFAULT) {
	    return getContent().toString().toUpperCase();
	}
	else if (type == NPFUNCTION) {
	    // For a string argument, the quotes are stripped and doubled quotes are undone. For
	    // example, 'it''s' becomes it's. Otherwise, the argument is evaluated without a tuple, and
	    // the SQL text is used if evaluation fails or yields null.
	    if (getChild(1).getType() == STRING) {
		String val = getChild(1).generateSQL();
		val = val.replaceAll("''", "'");
		return val.substring(1, val.length() - 1);
	    }
	    try {
		LQExprNode childNode = (LQExprNode) getChild(1);
		Expression expr = childNode.buildExpression(outputRelation, new Attribute(), new GlobalQuery(), null, this.op);
		Object val = expr.evaluate(new Tuple());
		if (val != null) {
		    return val.toString();
		}
	    }
	    catch (Exception e) {
		// fall back to the SQL text of the argument
	    }
	    return getChild(1).generateSQL();
	}
	else if (type == SUBQUERY) {
	    SubQuery sq = (SubQuery) getContent();
	    return "(" + StringFunc.oneLineSQL(Optimizer.buildSQL(sq.getLogicalQueryTree().getRoot())) + ')';
	}
	else if (type == CASE) {
	    if (this instanceof LQCaseExpr) {
		return this.toString();
	    }
	    else
		if (this.parent!=null){
		    return parent.getChild(0).toString();
		}else{
		    return this.toString();
		}
	}
	// this is an error condition
	return UnityDriver.i18n.getString("LQExprNode.GenerateSQLError");
    }

    /** Writes the expression in Pig Latin for the input relation: a column as its position ($n)
     *  in the relation, a constant as a Pig literal, and arithmetic on numbers.  An expression
     *  Pig cannot take throws an UnsupportedOperationException.
     */
    public String generatePig(Relation inputRelation) {
	if (type == IDENTIFIER) {
	    int i = inputRelation.getAttributeIndex(getContent());
	    if (i == -1) {
		i = inputRelation.getAttributeIndexByName(getContent().toString());
	    }
	    if (i != -1) {
		return "$" + i;
	    }
	}
	else if (type == AS_IDENTIFIER) {
	    return getChild(0).generatePig(inputRelation);
	}
	else if ((type == INTEGER) || (type == REAL) || (type == CONSTANTEXPRESSION) || (type == BOOLEAN)) {
	    return getContent().toString();
	}
	else if (type == NULL) {
	    return "null";
	}
	else if (type == STRING) {
	    return pigString(StringFunc.removeQuotes(getContent().toString()).replace("''", "'"));
	}
	else if ((type == ARITHMETICFUNCTION) && "+-*/%".contains(getContent().toString()) && !isString()) {
	    return "(" + getChild(0).generatePig(inputRelation) + " " + getContent() + " "
		+ getChild(1).generatePig(inputRelation) + ")";
	}
	throw new UnsupportedOperationException("Expression not translated to Pig: " + generateSQL());
    }

    /** Returns the text as a Pig string literal. */
    static String pigString(String s) {
	return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    /** This is a debugging method that writes the expression node and its children.
     *  It should not be used in the application.
     */
    public String toString() {
	StringBuffer buf = new StringBuffer(100);
	if (type == NPFUNCTION) {
		buf.append(getContent() + "(");
		if(getNumChildren() > 0) {
			buf.append(((LQExprNode)getChild(0)).generateSQL());
		}
		for(int j = 1;j < getNumChildren();j++) {
			buf.append("," + ((LQExprNode)getChild(j)).generateSQL());
		}
		buf.append(')');
		return buf.toString();
	}
	else
	if (type == SUBQUERY){
	    SubQuery sq = (SubQuery)getContent();
	    return sq.toString();
	}

	buf.append(generateSQL());

	if (reference != null) {
	    if (reference instanceof GQDatabaseRef) {
		buf.append(" (source: " + ((GQDatabaseRef)reference).getName() + ')');
	    }
	    else {
		if (!(reference instanceof GlobalFunction)) { //don't print function reference for UDF

		    // Parameter references start with ? and are not written as an alias
	    		String referenceStr = reference.toString();
		    if (!referenceStr.startsWith("?")) {
            String asText = DatabaseMapping.getMappingText("#AS#", getDatabase(), this);
    			buf.append(asText);
	    			buf.append(referenceStr);  // use the name
		    }
		}
	    }
	}

	if (type == TABLE) {
	    buf.append(" (size: " + ((GQTableRef) content).getTable().getNumTuples() + ')');
	}
	return buf.toString();
    }

    /** Builds the operator for this node.  No operator is needed for an
     *  expression node, so this returns null.
     */
    public Operator buildOperator(Operator[] childrenOperators, GlobalQuery gq, SubQuery sq) {
	if (type == IDENTIFIER) {
	}

	return null;  // do not need an operator for this node type
    }

    /** Builds an expression for this node.  The output attribute is filled in
     *  with the type, name, length and reference of the result.
     */
    public Expression buildExpression(Relation inputRelation, Attribute outputAttribute, GlobalQuery gq, SubQuery subquery, Operator op) throws SQLException {
	Expression expr = null;

	int type = getType();

	if ((type == IDENTIFIER)||(type == EXPRESSION)) {
	    expr = buildIdentifierExpression(inputRelation, outputAttribute, subquery, op);
	}
	else if (type == AS_IDENTIFIER) {
		// AS identifier uses the first child to build the expression,
		// and then uses the second child's content to name the output
		// attribute.
		expr = ((LQExprNode) getChild(0)).buildExpression(inputRelation, outputAttribute, gq, subquery, op);
		outputAttribute.setName((String)(getChild(1).getContent()));
	}
	else if ((type == CONSTANTEXPRESSION) || (type == INTEGER) || (type == REAL) || (type == STRING) || (type == BOOLEAN)) {
		Object val = getContent();

		if (type == STRING) {
			// If the constant is the empty string, set it to an empty string, else
			// replace any single quotes that may have been quoted.
			String s = val.toString();
			// The literal '' denotes the empty string. Otherwise, doubled single quotes are
			// collapsed to one, and the attribute length is measured after that.
			if (!s.equals("''")) {
				s = s.replaceAll("''", "\'");
			}
			else {
				s = "";
			}
			outputAttribute.setLength(s.length());
			val = s;
		}

		ConstantValue consExpr = new ConstantValue(val);
		expr = consExpr;
		outputAttribute.setType(consExpr.getReturnType());
		expr.setReturnType(outputAttribute.getType());
		// Constant names draw from the query-wide counter, so each build yields a distinct name,
		// such as Constant3.
		outputAttribute.setName("Constant"+gq.getUniqueExprNum());
		outputAttribute.setReference(null);
	}
	else if ((type == DATE) || (type == TIME) || (type == TIMESTAMP)) {
	    ConstantValue consExpr = new ConstantValue(getContent());
	    if (type == DATE) {
		consExpr.setReturnType(Types.DATE);
	    }
	    else
		if (type == TIME) {
		    consExpr.setReturnType(Types.TIME);
		}
		else {
		    consExpr.setReturnType(Types.TIMESTAMP);
		}
	    expr = consExpr;
	    outputAttribute.setType(consExpr.getReturnType());
	    expr.setReturnType(outputAttribute.getType());
	    outputAttribute.setName("Constant"+gq.getUniqueExprNum());
		// Date and time constants get length 10, and timestamps get 20.
		if((type == DATE)||(type == TIME)){
			outputAttribute.setLength(10);
		}else{
			outputAttribute.setLength(20);
		}
	    outputAttribute.setReference(null);
	}
	else if (type == ARITHMETICFUNCTION) {
		expr = buildMathExpression(inputRelation, outputAttribute, gq, subquery, op);
	}
	else if ((type == AGGREGATEFUNCTION) || (type == TABLEFUNCTION) || (type == DISTINCTAGGREGATEFUNCTION)) {
		expr = buildFunctionExpression(inputRelation, outputAttribute, gq, subquery, op);
	}
	else if (type == FUNCTION) {
	    expr = buildFunctionExpression(inputRelation, outputAttribute, gq, subquery, op);
	}
	else if (this.type == NPFUNCTION) {
	    int numChildren = getNumChildren();
	    if (numChildren != 3) {
		throw new SQLException(UnityDriver.i18n.getString("LQExprNode.ArgError") + numChildren
			+ UnityDriver.i18n.getString("For") + toString());
	    }
	    // The third child is a quoted type name. One character is stripped from each end, so
	    // "'INT'" becomes INT.
	    String returnType = getChild(2).getContent().toString();
	    returnType = returnType.substring(1, returnType.length() - 1);
	    int fieldIndex = inputRelation.getAttributeIndex(getReference());
	    if (fieldIndex != -1) {
		expr = new ExtractAttribute(fieldIndex);
		Attribute inAttribute = inputRelation.getAttribute(fieldIndex);
		expr.setReturnType(inAttribute.getType());
		outputAttribute.setType(inAttribute.getType());
		outputAttribute.setName(inAttribute.getName());
		outputAttribute.setLength(inAttribute.getLength());
		outputAttribute.setReference(inAttribute.getReference());
	    }
	}
	else if (this.type == PARAMETER) {
	    Object obj = getContent();
	    String val = null;
	    if (obj == null) {
		val = "NULL";
	    }
	    if (obj instanceof Parameter) {
		Parameter p = (Parameter) getContent();
		if (p != null) {
		    val = p.toSQLString();
		}
	    }
	    else if (obj != null) {
		val = obj.toString();
	    }
	    // Parameters are evaluated as their SQL text, and a null content becomes the literal text
	    // NULL, not a Java null.
	    expr = new ConstantValue(val);
	    expr.setReturnType(outputAttribute.getType());
	}
	else if (type == CASE) {
		if (this instanceof LQCaseExpr) {
		    expr = buildExpression(inputRelation, outputAttribute, gq, subquery, op);
		}
		// A values node in a parent case node uses the case node expression instead.
		else {
		    if (parent!=null){
			LQExprNode enode = (LQExprNode)parent.getChild(0);
			expr = enode.buildExpression(inputRelation,outputAttribute,gq,subquery, op);
		    }
		}
	}
	else if (type == SQLPATTERN) {
	    String pattern = StringFunc.convertSQLPatternToJavaPattern((String) getContent());
	    expr = new ConstantValue(pattern);
	    expr.setReturnType(outputAttribute.getType());
	}
	else if (type == ISCOMPARE) {
	    expr = new ConstantValue("");
	    expr.setReturnType(outputAttribute.getType());
	}
	else if (type == EXPRLIST) {
	    // Each list item is built into a shared scratch attribute, so per-item attribute details
	    // are not kept.
	    ArrayList<LQExprNode> valList = (ArrayList<LQExprNode>) getContent();
	    Expression[] exprList = new Expression[valList.size()];
	    Attribute a = new Attribute();
	    for (int i = 0; i < valList.size(); i++) {
		exprList[i] = valList.get(i).buildExpression(inputRelation, a, gq, subquery, op);
	    }
	    expr = new ExprList(exprList);
	    expr.setReturnType(outputAttribute.getType());
	}
	else if (type == NULL) {
	    Null nullExpr = new Null();
	    expr = nullExpr;

	    outputAttribute.setType(Types.VARCHAR);
	    expr.setReturnType(outputAttribute.getType());
	    outputAttribute.setName("Expr"+gq.getUniqueExprNum());
	    outputAttribute.setLength(4);
	    outputAttribute.setReference(null);
	}
	else if (type == SUBQUERY) {
		// The subquery is optimised and its execution tree rebuilt here. Its local queries start
		// from an empty list and are then appended to the parent query, so they execute as part of
		// it.
		Optimizer opt = new Optimizer(gq, gq.getLocalProcessing(),null);
		SubQuery sq = (SubQuery) getContent();
		opt.optimizeSubQuery(sq);  //This will create strategy branches and determine local queries.
		// need to create local queryList so the exec tree
		// build the list properly.
		sq.setLocalQueries(new ArrayList<LocalQuery>());
		sq.setOperator(op);
		sq.setGlobalQuery(gq);
		// re-create the exec tree for this subquery.
		this.op = Optimizer.buildExecTree(sq.getLogicalQueryTree().getRoot(), sq.getLocalQueries(), sq.getLocalQueryNodes(), gq, sq);

		// Add any local queries created to the local query list for the parent.
		for (LocalQuery lq : sq.getLocalQueries()) {
		    gq.addLocalQuery(lq);
		}

		expr = new SubqueryValue(this.op,sq);
		outputAttribute.setName("Constant"+gq.getUniqueExprNum());
		outputAttribute.setLength(20);
		outputAttribute.setReference(null);
	}

	// Every branch that leaves expr unset ends here, so unknown node types always raise an
	// SQLException.
	if (expr == null) { // this is an error condition
	    throw new SQLException(UnityDriver.i18n.getString("LQExprNode.ErrorBuildExpression") + getContent());
	}

	return expr;
    }

    /** Builds an expression  when the node is an identifier string  */
    private Expression buildIdentifierExpression(Relation inputRelation, Attribute outputAttribute, SubQuery subquery, Operator op) throws SQLException {
	Expression expr = null;
	// If it is found in the relation, it is a field, else it is an
	// attribute, anything else is an error.
    int fieldIndex = -1;
    // Lookup is first by reference identity or equality. If that fails, it falls back to the
    // column name, which is then rejected when both sides are field references from different
    // tables, so a same-named column from another table is not bound by mistake.
    fieldIndex = inputRelation.getAttributeIndex(getContent());

	// It is possible to get a name with multiple references to it,
	// so if it can't be found by reference, find it by name. if it finds it by name only,
	// then it checks to ensure the references match.
	if (fieldIndex == -1) {
		fieldIndex = inputRelation.getAttributeIndexByName(getContent().toString());

	    if (fieldIndex!=-1) {
	    	// make sure the references line up
	    	Object obj = getContent();
	    	Object obj2 = inputRelation.getAttribute(fieldIndex).getReference();

	    	// only check if they are fieldrefs..
	    	if (obj != null && obj2 != null) {
	    		if ((obj instanceof GQFieldRef) && (obj2 instanceof GQFieldRef)) {
					GQFieldRef ref1 = (GQFieldRef) obj;
					GQFieldRef ref2 = (GQFieldRef) obj2;
					if (ref1.getTable() != ref2.getTable()) {
						fieldIndex = -1;
					}
	    		}
	    	}
	    }

		// As a last resort, a node wrapping another expression matches the input attribute whose
		// reference is the very same object.
		if (fieldIndex == -1) {
			Object obj = getContent();
			if ((obj != null) && (obj instanceof LQExprNode)) {
				Object ref = ((LQExprNode)obj).getReference();
				for (int i = 0; i < inputRelation.getNumAttributes(); i++) {
					if ((ref != null) && (ref == (inputRelation.getAttribute(i)).getReference())) {
						fieldIndex = i;
						break;
					}
				}
			}
		}
	}

	// it could be in a subquery, but not in the parent
	if (fieldIndex == -1) {
	    // Only correlated subqueries search the outer relation, which is the first child of the
	    // operator. A matched column is read from the parent query's current tuple, not from the
	    // input tuple.
	    if (subquery != null && subquery.isCorrelated()) {
		if(UnityDriver.DEBUG) {
		    System.out.println("Looking for field in correlated subquery.");
		}

		Relation parentRelation = op.getChild(0).getOutputRelation();

		fieldIndex = parentRelation.getAttributeIndex(getContent());
		if (fieldIndex != -1) {
		    Expression extrAttr;
		    extrAttr = new ExtractAttributeParentQuery(subquery, fieldIndex);
		    expr = extrAttr;
		    Attribute inAttribute = parentRelation.getAttribute(fieldIndex);
		    expr.setReturnType(inAttribute.getType());
		    outputAttribute.setType(inAttribute.getType());
		    outputAttribute.setName(inAttribute.getName());
		    outputAttribute.setLength(inAttribute.getLength());
		    // the reference is set to the attribute's reference, which may retain any
		    // extended functions applied.
		    outputAttribute.setReference(inAttribute.getReference());
		    outputAttribute.setScale(inAttribute.getScale());

		    return expr;
		}
			    // generate an exception if we are unable to locate the attribute from the child subquery,
			    // and the outer query contains an explicit group by statement.
			    if (fieldIndex == -1) {
			    	// When the outer column is missing and the outer query, or its first child, is
			    	// a GROUP BY, the column cannot be correlated because it is not in the grouped
			    	// output, so an error is raised instead of continuing.
			    	LQNode ln = op.getChild(0).getQueryNode(); // make sure we get subquery node from operator tree, as executable operator.
			    	if (ln instanceof LQGroupByNode) {
			    		throw new SQLException("Attribute specified in subquery is not valid as outer query contains a GROUP BY and attribute is not in GROUP BY clause.  Attribute: " + this.toString());
			    	}
			    	else if (ln.hasChildren()) {
			    		ln = ln.getChild(0);
			    		if (ln instanceof LQGroupByNode) {
			    			throw new SQLException("Attribute specified in subquery is not valid as outer query contains a GROUP BY and attribute is not in GROUP BY clause.  Attribute: " + this.toString());
			    		}
			    	}
			    }
	    }
	}

	if (fieldIndex != -1) {
	    // found in the relation, is a field
	    ExtractAttribute extrAttr = new ExtractAttribute(fieldIndex);
	    expr = extrAttr;
	    Attribute inAttribute = inputRelation.getAttribute(fieldIndex);
	    expr.setReturnType(inAttribute.getType());
	    outputAttribute.setType(inAttribute.getType());
	    outputAttribute.setName(inAttribute.getName());
	    outputAttribute.setLength(inAttribute.getLength());
	    // the reference is set to the attribute's reference, which may retain any
	    // extended functions applied.
	    outputAttribute.setReference(inAttribute.getReference());
	    outputAttribute.setScale(inAttribute.getScale());

		    return expr;
		}
		else {
		    if (fieldIndex == -1) {
			// A field that is not in the relation but refers to an expression is rebuilt from that
			// expression. A fresh GlobalQuery is used there, so its generated names do not come
			// from the caller's counter.
			if ((this.content != null) && (this.content instanceof GQFieldRef)) {
				GQFieldRef gqfref = (GQFieldRef)this.content;
			    // use the expression the field refers to
			    if ((gqfref.getReference()!=null)&&(gqfref.getReference() instanceof LQExprNode)){
				LQExprNode en = (LQExprNode)gqfref.getReference();
				return en.buildExpression(inputRelation,outputAttribute,new GlobalQuery(),subquery, op);
			    }
			}
		    }
		}
	// Error: the field was not found.
	throw new SQLException(UnityDriver.i18n.getString("LQExprNode.NoFindAttributeError") + toString());
    }

    /** Builds an expression  when the node is a math operator  */
    private Expression buildMathExpression(Relation inputRelation, Attribute outputAttribute, GlobalQuery gq, SubQuery subquery, Operator op) throws SQLException {
	Expression expr = null;
	// Two different attributes are used to build left and right expressions,
	// so the output length can be computed from both.
	Attribute outputAttributeLeft = new Attribute();
	Attribute outputAttributeRight = new Attribute();
	Expression leftExpr = ((LQExprNode) getChild(0)).buildExpression(inputRelation, outputAttributeLeft, gq, subquery, op);
	Expression rightExpr = ((LQExprNode) getChild(1)).buildExpression(inputRelation, outputAttributeRight, gq, subquery, op);
	String exprStr = (String) getContent();

	// Adding an interval produces date arithmetic. A non-date left operand is first cast to DATE
	// and inserted between the operand and its old parent, so the tree links stay consistent.
	if (exprStr.equals("+") || exprStr.equals("||")) {
	    if ((leftExpr instanceof Interval) || (rightExpr instanceof Interval)) {
		// need to fix type to DATE, so F_Adddate operator gets correct type
		if (!Attribute.isDateType(leftExpr.getReturnType())) {
		    Expression convert = new F_Cast(leftExpr, leftExpr.getReturnType(), java.sql.Types.DATE);
		    convert.setParent(leftExpr.getParent());
		    leftExpr.setParent(convert);
		    leftExpr = convert;
		}
		F_Adddate da = new F_Adddate(leftExpr, rightExpr);
		expr = da;
	    }
	    else {
		Plus AddExpr = new Plus(leftExpr, rightExpr);
		expr = AddExpr;
	    }
	}
	else if (exprStr.equals("-")) {
	    // Subtraction becomes date subtraction when either side is an interval or either side's
	    // output attribute has a date type. This is why separate left and right attributes are
	    // built.
	    if ((leftExpr instanceof Interval) || (rightExpr instanceof Interval) ||
	    		Attribute.isDateType(outputAttributeLeft.getType()) || Attribute.isDateType(outputAttributeRight.getType())) {
		F_Datesub ds = new F_Datesub(leftExpr, rightExpr);
		expr = ds;
	    }
	    else {
		Minus MinusExpr = new Minus(leftExpr, rightExpr);
		expr = MinusExpr;
	    }
	}
	else if (exprStr.equals("*")) {
	    if (!(leftExpr instanceof Interval) && (rightExpr instanceof Interval)) {
	    }
	    Multiply MultiplyExpr = new Multiply(leftExpr, rightExpr);
	    expr = MultiplyExpr;
	}
	else
	    if (exprStr.equals("/")) {
		if (!(leftExpr instanceof Interval) && (rightExpr instanceof Interval)) {
		}
		Divide DivideExpr = new Divide(leftExpr, rightExpr);
		expr = DivideExpr;
	    }
	    else
		if (exprStr.equals("%")) {
		    Modulus modExpr = new Modulus(leftExpr, rightExpr);
		    expr = modExpr;
		}
		else
		    // Bitwise operators | & ^
		    if (exprStr.equals("|")) {
		    	F_Bitor e = new F_Bitor(leftExpr, rightExpr);
		    	expr = e;
		    }
		    else
		    if (exprStr.equals("&")) {
		    	F_Bitand e = new F_Bitand(leftExpr, rightExpr);
		    	expr = e;
		    }
		    else
			if (exprStr.equals("^")) {
			    F_Bitxor e = new F_Bitxor(leftExpr, rightExpr);
			    expr = e;
			}
			else
		{
		    throw new SQLException(UnityDriver.i18n.getString("LQExprNode.UndefinedOperator")+exprStr);
		}

	// The output attribute name is "Expr" following by a unique
	// sequence number.

	outputAttribute.setType(expr.getReturnType());
	outputAttribute.setName("Expr"+gq.getUniqueExprNum());
	// If the result is a string, the output length is the sum of the display sizes
	// of both operands.
	if (expr.getReturnType() == java.sql.Types.VARCHAR) {
		// For string results, the length is the sum of the display sizes. For example, operands of
		// 10 and 5 give 15. Other results keep the left operand's length.
		outputAttribute.setLength(outputAttributeLeft.getDisplaySize() + outputAttributeRight.getDisplaySize());
	}
	else {
		// just take the length of the left expression's output attribute
		outputAttribute.setLength(outputAttributeLeft.getLength());
	}
	outputAttribute.setReference(null);

	return expr;
    }

    /** Builds an expression  when the node is a function  */
    private Expression buildFunctionExpression(Relation inputRelation, Attribute outputAttribute, GlobalQuery gq, SubQuery subquery, Operator op) throws SQLException {
	Expression expr = null;

	int numChildren = getNumChildren();

	// The format of the output evaluation must be the same as the form generated by the
	// visitor when analyzing the query to determine if the group by operation has been
	// preformed.  It uses generateSQL(), so use that.

	String exprStr = generateSQL();
	// If an input column was already produced with the same generated SQL text, for example by a
	// group-by below, it is reused instead of the function being recomputed. This only works while
	// generateSQL() stays identical to the text the visitor recorded.
	int loc = inputRelation.getAttributeIndexByReferenceString(exprStr);
	if (loc >= 0) {  // found in input relation
	    ExtractAttribute extrAttr = new ExtractAttribute(loc);
	    expr = extrAttr;
	    Attribute inAttribute = inputRelation.getAttribute(loc);
	    expr.setReturnType(inAttribute.getType());
	    outputAttribute.setType(inAttribute.getType());
	    outputAttribute.setName(inAttribute.getName());
	    outputAttribute.setLength(inAttribute.getLength());
	    outputAttribute.setReference(inAttribute.getReference());
	}
	else {
	    // Only children that are expressions are function parameters.
	    ArrayList<LQNode> childList = getChildren();

	    // Only expression children count as parameters. The loop below indexes childList from
	    // zero, so non-expression children such as ORDER BY or GROUP BY nodes must come after
	    // every argument.
	    if(childList != null) {
	    	for (LQNode n : childList) {
			    if (!(n instanceof LQExprNode)) {
			    	numChildren--;
			    }
			}
	    }

	    Expression[] functionParameters = new Expression[numChildren];
	    Attribute[] functionAttributes = new Attribute[numChildren];

		for (int i = 0; i < numChildren; i++) {
		   LQNode child;

		   child = childList.get(i);

		   functionAttributes[i] = new Attribute();
		   functionParameters[i] = ((LQExprNode) child).buildExpression(inputRelation, functionAttributes[i], gq, subquery, op);
		}

	    Class udf = null;
	    String funcName  = (String)getContent(); 	//User defined function
	    String funcPrefix=null;                     //Prefix added to class name depending on type of function

	    exprStr = (String)getContent();
		// CONCAT and CONCATENATE become a left-nested chain of Plus, so a, b, c evaluates as
		// (a+b)+c. At least two arguments are required.
		if (exprStr.equals("CONCAT") || exprStr.equals("CONCATENATE"))
	    {
	    	// Add each of the parameters to each other
	    	Plus AddExpr = new Plus(functionParameters[0], functionParameters[1]);
	    	for (int k = 2; k < numChildren; k++) {
	    		AddExpr = new Plus(AddExpr, functionParameters[k]);
	    	}
	    	expr = AddExpr;
	    }
	    else if (type == FUNCTION) {
        	funcPrefix="F_";
        	// Perform some validation for known functions, paramaters..

			//---------------------------------------------------------------------
			// START VALIDATION BLOCK
			//---------------------------------------------------------------------
       		if (funcName.equalsIgnoreCase("TRIM") && (numChildren >= 1 && numChildren <= 3)) {
                functionParameters = Function.validateTypes(funcName,
                        F_Trim.getParamListTypes(),
                        functionParameters,numChildren);
	    	    if (numChildren == 1) {
                    expr = new F_Trim(functionParameters[0],"BOTH",null);
	    	    }
	    	    else {
                    // The second TRIM argument is evaluated with a null tuple, so it must be a
                    // constant. BOTH, LEADING or TRAILING is read as the trim mode; any other
                    // value is read as the characters to trim.
                    String childContent = functionParameters[1].evaluate(null).toString();
                    if (numChildren == 2) {
                        if ((childContent.equals("BOTH")) || (childContent.equals("LEADING")) ||
                            (childContent.equals("TRAILING"))) {
                            expr = new F_Trim(functionParameters[0],childContent,null);
                        } else {
                            expr = new F_Trim(functionParameters[0],"BOTH",functionParameters[1]);
                        }
                    } else {
                        expr = new F_Trim(functionParameters[0],childContent,functionParameters[2]);
                    }
                }
        	} else if (funcName.equalsIgnoreCase("ROUND") && (numChildren == 1)) {
        	    expr = new F_Round(functionParameters[0],null);
        	} else if (funcName.equalsIgnoreCase("LTRIM") && (numChildren==1)) {
        	    expr = new F_Trim(functionParameters[0],"LEADING",null);
        	} else if (funcName.equalsIgnoreCase("RTRIM") && (numChildren==1)) {
			    expr = new F_Trim(functionParameters[0],"TRAILING",null);
			} else if (funcName.equalsIgnoreCase("UCASE") && (numChildren==1)) {
			    expr = new F_Upper(functionParameters[0]);
			} else if (funcName.equalsIgnoreCase("DECODE")) {
				// DECODE is evaluated as a CASE expression
				LQCaseExpr caseExpr = new LQCaseExpr();
				caseExpr.setType(CASE);
				caseExpr.setContent("CASE");

				caseExpr.setSwitchExpr((LQExprNode)getChild(0));
			    ArrayList<LQNode> cases = new ArrayList<LQNode>();
			    ArrayList<LQExprNode> values = new ArrayList<LQExprNode>();
			    // DECODE arguments come in pairs after the switch expression: case, value, case,
			    // value. A lone trailing argument becomes the ELSE. For example,
			    // DECODE(x,1,'a',2,'b','z') gives two cases and else 'z'.
			    for(int i = 1;i<getNumChildren();i=i+2){
			    	if(i == getNumChildren()-1){    //Last child is "on else"
			    		caseExpr.setElseExpr((LQExprNode)getChild(i));
			    		break;
			    	}
			    	cases.add((LQExprNode)getChild(i));
			    	values.add((LQExprNode)getChild(i+1));
			    }
			    caseExpr.setValues(values);
			    caseExpr.setCases(cases);
				expr = caseExpr.buildExpression(inputRelation,outputAttribute,gq,subquery, op);

			} else if (funcName.equalsIgnoreCase("LCASE") && (numChildren==1)) {
			    expr = new F_Lower(functionParameters[0]);
			} else if (funcName.equalsIgnoreCase("LEAST")) {
				ArrayList<Expression> values = new ArrayList<Expression>();
				for(int i = 0;i < getNumChildren(); i++)
					values.add(functionParameters[i]);
			    expr = new F_Least(values);
	        } else if (funcName.equalsIgnoreCase("GREATEST")) {
	        	ArrayList<Expression> values = new ArrayList<Expression>();
				for(int i = 0;i < getNumChildren(); i++)
					values.add(functionParameters[i]);
	        	expr = new F_Greatest(values);
	        } else if (funcName.equalsIgnoreCase("CAST") && (numChildren == 2)) {
	            // CAST converts a value to a different data type.
	            expr = new F_Cast(functionParameters[0],functionParameters[0].getReturnType(),
	            		functionParameters[1].toString());
			} else if (funcName.equalsIgnoreCase("SUBSTRING") && (numChildren == 2 || numChildren == 3)) {
	            functionParameters = Function.validateTypes(funcName,
	                                                        F_Substring.getParamListTypes(),
	                                                        functionParameters, numChildren);
				if (numChildren == 2) {
					expr = new F_Substring(functionParameters[0], functionParameters[1], null);
				} else {
					expr = new F_Substring(functionParameters[0], functionParameters[1], functionParameters[2]);
				}

			}
			//---------------------------------------------------------------------
			// END_VALIDATION BLOCK
			//---------------------------------------------------------------------

    	}
        else if(type == AGGREGATEFUNCTION) {
            funcPrefix="A_";                     //Prefix added to class name depending on type of function
        }
        else if(type == TABLEFUNCTION) {
            funcPrefix="T_";                     //Prefix added to class name depending on type of function
        }
        else if (type == DISTINCTAGGREGATEFUNCTION){
            funcPrefix="D_";
        }

	    // Build function expression using reflection
		if(expr == null) {
		    try {
			// SUM and AVG are rejected before any class lookup when the first argument is not
			// numeric. This relies on there being at least one function argument.
			if (((type==AGGREGATEFUNCTION)||(type==DISTINCTAGGREGATEFUNCTION)) &&
				(!(Attribute.isNumberType(functionAttributes[0].getType()))) &&
				(funcName.equalsIgnoreCase("SUM") || funcName.equalsIgnoreCase("AVG"))) {
			    throw new SQLException(UnityDriver.i18n.getString("LQExprNode.NoAggregateOnNonNumericType"));
			}

			if (funcName.equalsIgnoreCase("LENGTH") || funcName.equalsIgnoreCase("CHARACTER_LENGTH") ||
            		funcName.equalsIgnoreCase("CHAR_LENGTH") || funcName.equalsIgnoreCase("LEN")) {
				// These names are aliases that resolve straight to a fixed class, bypassing name
				// formatting and the package search.
				udf = F_Length.class;
            }
            else
			if (funcName.equalsIgnoreCase("CEIL")) {
			    udf = F_Ceiling.class;
			} else if (funcName.equalsIgnoreCase("DAYOFMONTH")) {
			    udf = F_Day.class;
			} else {
					    // The class name is the prefix plus the capitalised name. For example,
					    // type 102 with "foo bar" looks up F_Foo. Other types use A_, T_ or D_
					    // with the name formatted the same way.
					    funcName = formatFunctionName(funcName);  // Retrieve the name of the function with correct capitalization.
					    udf = findClass(funcPrefix + funcName);  // Retrieve Class instance for this function.
			}

			if (udf!=null) {
              // the parameter types are looked up reflectively on the function class
              if(type == FUNCTION) {
                  // Function classes of this kind must declare a static getParamListTypes().
                  // Without it, reflection throws NoSuchMethodException, and that is reported as
                  // an improper validateTypes method.
                  int[] UDFParameterTypes = (int[]) udf.getMethod("getParamListTypes", (Class[]) null).invoke(null, (Object[]) null);
                  functionParameters = Function.validateTypes(funcName,UDFParameterTypes,functionParameters);
              }

              // Get constructor that matches the function parameters and build expression
              Constructor[] consArray = udf.getConstructors();
              Constructor cons = null;
              int numParameters = 0;
              boolean found = false;
              Object[] parameterArray = null;
              Expression[] varParameters = null;
              boolean isVariableParameter = false;

              for (int i = 0; i < consArray.length; i++) {
                  cons = consArray[i];
                  numParameters = cons.getParameterTypes().length;
                  // A constructor matches either with exactly as many parameters as there are
                  // children and no varargs, or as varargs with at least N-1 fixed arguments. The
                  // first match in getConstructors() order wins, so the order in which the class
                  // declares its constructors can decide which one is used.
                  if ((numChildren==numParameters)&&(!cons.isVarArgs())) {
                      found = true;
                      parameterArray = functionParameters;
                      break;
                  } else {
                      if ((numChildren>=numParameters)&&(cons.isVarArgs())) {
                          found = true;
                          isVariableParameter = true;
                          // the final constructor argument is an array holding the remaining expressions
                          if (numChildren>=numParameters) {
                              // For a varargs constructor with N declared parameters and C
                              // children, the last C-N+1 expressions are packed into one array.
                              // For example, N=2 and C=5 gives four expressions in the array and
                              // one leading argument.
                              varParameters=new Expression[numChildren-numParameters+1];
                              for(int p=0; p < (numChildren-numParameters+1) ; p++) {
                                  varParameters[p] = functionParameters[numParameters-1+p];
                              }
                              parameterArray = new Object[numParameters];
                              for(int p=0; p < numParameters-1  ; p++) {
                                  parameterArray[p] = functionParameters[p];
                              }
                              parameterArray[numParameters-1] = varParameters;
                          }
                          break;
                      }
                  }
              }

		// Checking for case where the number of Children didn't match the number of parameters
	    if(!found)
		{
		    // numParameters holds the parameter count of the last constructor examined, not a list
		    // of the accepted counts.
		    throw new SQLException(UnityDriver.i18n.getString("LQExprNode.WrongNumParameters")+toString()
		    	    +' '+UnityDriver.i18n.getString("LQExprNode.Received")+numChildren
		    	    +' '+UnityDriver.i18n.getString("LQExprNode.Expected")+numParameters);
		}

					if(cons!=null){
				      if(!isVariableParameter) {
					expr = (Expression) cons.newInstance((Object[])parameterArray);
				      }
				      else {
				      	expr = (Expression) cons.newInstance((Object[])parameterArray);
				      }
					}
			}
		    } catch (NoSuchMethodException nm) {
			throw new SQLException(UnityDriver.i18n.getString("LQExprNode.ImproperValidateTypesMethod")+toString());
		    } catch (IllegalAccessException ae) {
			throw new SQLException(UnityDriver.i18n.getString("LQExprNode.IllegalFunctionAccess")+toString());
		    } catch (InvocationTargetException ie) {
			throw new SQLException(UnityDriver.i18n.getString("LQExprNode.ConstructorException")+toString()
						+"Exception: "+ie.getMessage()+')');
		    } catch (Exception e) {
			throw new SQLException(UnityDriver.i18n.getString("LQExprNode.FunctionInitializeError")+toString()+" Exception: "+e.getMessage());
		    }
		}
	    if (expr==null){
			// User defined function or aggregate could not be created.
		  throw new SQLException(UnityDriver.i18n.getString("LQExprNode.UndefinedFunction") + exprStr);
	    }

	    outputAttribute.setType(expr.getReturnType());
	    outputAttribute.setName("Expr"+gq.getUniqueExprNum());

		// For aggregates and functions, the attribute length is the maximum of
		// the lengths of the parameter attributes.
		if((type == AGGREGATEFUNCTION)||(type == FUNCTION)||(type == DISTINCTAGGREGATEFUNCTION)) {
			int maxL = 0;
			for (int attrIndex=0;attrIndex < functionAttributes.length; attrIndex++) {
				if ((functionAttributes[attrIndex]).getLength() > maxL) {
					maxL = (functionAttributes[attrIndex]).getLength();
				}
			}
		outputAttribute.setLength(maxL);
			// this is necessary so the optimizer knows that it is a function call
			outputAttribute.setReference(this);
		}

		// For table functions, ORDER BY and GROUP BY children become the sort and partition
		// comparators, built against the same input relation as the arguments.
		if(expr instanceof TableFunction) {
			ArrayList<LQNode> orderpart;
			orderpart=getChildren();
			 outputAttribute.setReference(this);
			if (orderpart!=null) {
				TableFunction tf = (TableFunction)expr;
				for(LQNode n : orderpart) {
					if (n instanceof LQOrderByNode) {
						tf.setOrderBy((LQOrderByNode)n);
						tf.setSortComparator(((LQOrderByNode)n).buildSortComparator(inputRelation, gq, subquery));
					}
					else if (n instanceof LQGroupByNode) {
						tf.setPartitionBy((LQGroupByNode)n);
						tf.setPartitionComparator(((LQGroupByNode)n).buildSortComparator(inputRelation, gq, subquery));
					}
				}
			}

		}
	}
    return expr;
    }

    /** Uppercase the first letter and lowercase the rest, and return it as the
     * function name used when we reflectively load our defined functions.
     * Anything after the first space is dropped.
     */
    public static String formatFunctionName(String funcName) {
		// Only the first character is uppercased. For example, "SUBSTRING" becomes "Substring",
		// and "DATE ADD" is cut at the space to "Date". An empty name throws
		// ArrayIndexOutOfBoundsException.
		char[] temp=funcName.toLowerCase().toCharArray();               //make entire string lowercase
		temp[0]=Character.toUpperCase(temp[0]);                         //Uppercase first char, lowercase rest
		int idx = funcName.indexOf(' ');
		if(idx > 0){
			return new String(temp,0,idx);
		}
		return new String(temp);
    }

    /**
     * Given a function name, try to find the class for it in the known packages.
     */
   public static Class findClass(String funcName)
    {
        Class result = null;
	// Packages are tried in order, so a class in unity.functions takes precedence over a class
	// with the same unqualified name in the default package. Null is returned when no package
	// holds the class.
	for(int i=0;i < packages.length; i++)
	{
            try
            {
		result = UnityDriver.classLoader.loadClass(packages[i]+funcName);
		return result;
            }
            catch(java.lang.ClassNotFoundException c1)
            {
		// try the next package
            }
	}
        return null;
    }

    /** This builds the attribute with field vector info for
     * 	the given expression.
     */
    public Attribute buildAttribute( GlobalQuery gq) throws SQLException {
	int type = getType();
	Attribute outputAttribute = new Attribute();
	// Generated attribute names are a prefix followed by a unique
	// sequence number, such as Expr19.

	if (type == IDENTIFIER) {
	    // Create an attribute definition, with fieldReference

	    Object obj = getContent();
	    if (obj instanceof String) {
		outputAttribute.setType(Types.VARCHAR);
		outputAttribute.setLength(100);
		outputAttribute.setName(obj.toString());
		outputAttribute.setReference(obj);               // use content as reference
	    }
	    else if (!(obj instanceof GQFieldRef)){
			throw new SQLException("ERROR: Unable to build attribute for: " + getContent());
	    }
	    else {    //It is a GQFieldRef
		GQFieldRef gqref = (GQFieldRef) getContent();
		if(gqref == null){
		    throw new SQLException(UnityDriver.i18n.getString("LQExprNode.UnableProcessField"));
		}
		AnnotatedSourceField asf = gqref.getField();

		// Set values from the source field.
		outputAttribute.setType(asf.getJavaDataType());
		outputAttribute.setLength(asf.getByteSize());
		outputAttribute.setName(asf.getColumnName());
		outputAttribute.setScale(asf.getDecimalDigits());
		outputAttribute.setReference(gqref);               // use content as reference
	    }
	}
	else
	if (type == AS_IDENTIFIER) {
		// The AS identifier maps directly to the attribute output from the
		// left child, named by the right child.
		LQExprNode leftExprNode = (LQExprNode) getChild(0);
		outputAttribute = leftExprNode.buildAttribute(gq);
		outputAttribute.setName(getChild(1).content.toString());
	if (getChild(1).getReference() != null) {
	    outputAttribute.setReference(getChild(1).getReference());
	}
	}
	else
	    if ((type == CONSTANTEXPRESSION) || (type == INTEGER) || (type == REAL) || (type == STRING)) {
		if (type == INTEGER) {
		    outputAttribute.setType(Types.INTEGER);
		}
		else
		    if (type == REAL){
			outputAttribute.setType(Types.DOUBLE);
		    }
		    else {
			outputAttribute.setType(Types.VARCHAR);
		    }
		outputAttribute.setLength(getContent().toString().length());

		// if a reference exists for the constant use the reference to
		// name the returned attribute
		if (reference == null) {
		    String attrName = "Constant"+gq.getUniqueExprNum();
		    outputAttribute.setName(attrName);

		    GQFieldRef gqfref = new GQFieldRef(null,attrName,null);
		    outputAttribute.setReference(gqfref);
		    // The node keeps the generated reference, so later builds of the same node reuse the
		    // same name instead of taking a new number.
		    setReference(gqfref);
		}
		else {
		    if (reference instanceof GQFieldRef) {
				outputAttribute.setName(((GQFieldRef)reference).getLocalName());
		    }
		    else {
				outputAttribute.setName(reference.toString());
		    }
		    outputAttribute.setReference(reference);
		}
	}
	else
	if (type == FUNCTION) {
	    if (reference!=null && reference instanceof GlobalFunction) {
		String attrName="Function"+gq.getUniqueExprNum();
		outputAttribute.setName(attrName);
		GQFieldRef gqfref = new GQFieldRef(null,attrName,null);
		outputAttribute.setReference(reference); //set the reference to the udf
		GlobalFunction gf = (GlobalFunction)reference;
		int returnType = gf.getReturnType();
		// A function return type of 100 is mapped to DOUBLE. Values above 100, equal to 0, or
		// below -20 are treated as VARCHAR. Others are kept as java.sql.Types codes.
		if (returnType==100) {
		    returnType=Types.DOUBLE;
		}
		else {
		    if (returnType>100 || returnType==0 || returnType<-20) {
			returnType=Types.VARCHAR;
		    }
		}
		outputAttribute.setType(returnType);
		setReference(gqfref);
	    }
	    else {
		String attrName="Function"+gq.getUniqueExprNum();
		outputAttribute.setName(attrName);

		GQFieldRef gqfref = new GQFieldRef(null,attrName,null);
		outputAttribute.setReference(gqfref);
		outputAttribute.setType(Types.VARCHAR);
		setReference(gqfref);
	    }
	}
	else
	    if ((type == ARITHMETICFUNCTION) || (type == AGGREGATEFUNCTION)) {
		String funcName = getContent().toString();

		if(type==ARITHMETICFUNCTION){
		    int ltype, rtype;
		    ltype=((LQExprNode)getChild(0)).getOutputType();
		    rtype=((LQExprNode)getChild(1)).getOutputType();
		    // INTEGER with INTEGER stays INTEGER. Any VARCHAR gives VARCHAR(50). DOUBLE or REAL
		    // gives DOUBLE(8). All other mixes fall back to VARCHAR(50).
		    if (ltype==Types.INTEGER&&rtype==Types.INTEGER){
			outputAttribute.setType(Types.INTEGER);
		    }
		    else {
			if(ltype==Types.VARCHAR||rtype==Types.VARCHAR){
			    outputAttribute.setType(Types.VARCHAR);
			    outputAttribute.setLength(50);
			}
			else if(ltype==Types.DOUBLE||rtype==Types.DOUBLE||ltype==Types.REAL||rtype==Types.REAL) {
			    outputAttribute.setType(Types.DOUBLE);
			    outputAttribute.setLength(8);
			}else {
			    outputAttribute.setType(Types.VARCHAR);
			    outputAttribute.setLength(50);
			}
		    }
		}
		else
		if (funcName.equals("COUNT")) {
		    outputAttribute.setType(Types.INTEGER);
		}
		else
		    if(type==AGGREGATEFUNCTION) {
			   Attribute tmp = ((LQExprNode) getChild(0)).buildAttribute(gq);
			   outputAttribute.setType(tmp.getType());
			   outputAttribute.setLength(tmp.getLength());                // set the length to be same as sub-attr
		    }
		else {
		    outputAttribute.setType(Types.VARCHAR);
		    outputAttribute.setLength(10);
		}

		if (reference == null) {
		    String attrName = "Expr"+gq.getUniqueExprNum();
		    outputAttribute.setName(attrName);

		GQFieldRef gqfref = new GQFieldRef(null,attrName,null);
		outputAttribute.setReference(gqfref);
		setReference(gqfref);
	    }
	    else {
		// An existing reference is assumed to be a GQFieldRef here, and its local name becomes the
		// column name.
		outputAttribute.setName(((GQFieldRef)reference).getLocalName());  // we have the uniqueness guarantee
		outputAttribute.setReference(reference);
	    }
	}
	else
	if (type == TABLEFUNCTION) {
	    if (getReference() instanceof GlobalFunction) {
		GlobalFunction gf = (GlobalFunction)getReference();
		outputAttribute.setType(gf.getReturnType());
		outputAttribute.setLength(10);
	    }
	    else {
		outputAttribute.setType(Types.VARCHAR);
		outputAttribute.setLength(10);
	    }
	}
	else
	if (type == NPFUNCTION) {
	    int numChildren = getNumChildren();
	    if (getNumChildren() != 3) {
		throw new SQLException(UnityDriver.i18n.getString("LQExprNode.ArgError") + numChildren
			+ UnityDriver.i18n.getString("For") + toString());
	    }
	    // the third child holds the quoted SQL name of the return type
	    String returnType = getChild(2).getContent().toString();
	    returnType = returnType.substring(1, returnType.length() - 1);
	    outputAttribute.setType(Attribute.getTypeBySQLName(returnType));
	    // Database references are not usable as column names, so a fresh Expr name is generated in
	    // that case.
	    if (reference != null && !(reference instanceof GQDatabaseRef)) {
		outputAttribute.setName(((GQFieldRef)reference).getLocalName());
		outputAttribute.setReference(reference);
	    }
	    else {
		String attrName = "Expr"+gq.getUniqueExprNum();
		outputAttribute.setName(attrName);
		GQFieldRef gqfref = new GQFieldRef(null,attrName,null);
		outputAttribute.setReference(gqfref);
		setReference(gqfref);
	    }
	}
	else
	if (type == EXPRESSION) {
	    LQExprNode content=(LQExprNode)getContent();
	    outputAttribute=content.buildAttribute(gq);
	}
	else {
	    outputAttribute.setType(Types.VARCHAR);
	    outputAttribute.setLength(10);
	    if (reference == null) {
		String attrName = "Expr"+gq.getUniqueExprNum();
		outputAttribute.setName(attrName);

		GQFieldRef gqfref = new GQFieldRef(null,attrName,null);
		outputAttribute.setReference(gqfref);
		setReference(gqfref);
	    }
	    else {
		outputAttribute.setName(((GQFieldRef)reference).getLocalName());  // we have the uniqueness guarantee
		outputAttribute.setReference(reference);
	    }
	}

	return outputAttribute;
    }

    /** Returns all of the fields referenced  */
    public ArrayList<Object> getRequiredFields() {

	ArrayList<Object> fields = new ArrayList<Object>();

	if (getType() == IDENTIFIER) {
	    if (content instanceof GQFieldRef) {
		// only true fields are tracked for this list
		fields.add(content);
	    }
	}
	else
	if (this instanceof LQCaseExpr){
	    fields.addAll(getRequiredFields());
	}
	else
	    if (getType() == ARITHMETICFUNCTION
	    		 || AGGREGATEFUNCTION == getType()
	    		 || FUNCTION == getType()) {

			for (int i = 0; i < getNumChildren(); i++) {
			    LQExprNode child = (LQExprNode) getChild(i);
			    fields.addAll(child.getRequiredFields());
			}

	    }
	    else
		if (getType() == NPFUNCTION) {
		    // get the required fields from any children
			for (int i = 0; i < getNumChildren(); i++) {
			    LQExprNode child = (LQExprNode) getChild(i);
			    fields.addAll(child.getRequiredFields());
			}
		    // it also adds a null field to this reference
		    fields.add(new GQFieldRef(null, null, null));
		}
		else
		if (getType() == SUBQUERY) {
		    // Get all of the field references from the subselect
		    SubQuery sq = (SubQuery)getContent();
		    fields.addAll(sq.getFieldRefs().values());
		}
    else {
	    // Get all of the field references from all of the children
	    for (int i = 0; i < getNumChildren(); i++) {
		    LQNode child = getChild(i);
		    fields.addAll(child.getRequiredFields());
	    }
	}

	return fields;
    }

    /** Returns the size of the result.  If the source of the data is
     * 	a source table, the size is determined from the statistics in
     *	the source annotation.
     */
    public int numTuples() {
        if (type == TABLE) {
            GQTableRef tref = (GQTableRef) getContent();
            int tuples = tref.getTable().getNumTuples();
            if (tuples>0) {
            	return tuples;
            }
            else {
            	// A missing or zero row count falls back to 1000 for costing. Non-table nodes
            	// return -5.
            	return DEFAULT_ROW_COUNT;  // numTuples was not set (or equal to zero...), return a default value..
            }
        }
        else {
	    return -5;   //UNKNOWN
	}
    }

    /**
     * same as num tuples
     */
    public long getRows(){
    	return numTuples();
    }

    /**
     * This is a function to determine the size of the
     * output result
     */
    public int tupleSize() {
        int tupleSize = 0;

        if (type == TABLE) {
	    GQTableRef tref = (GQTableRef) getContent();
	    ArrayList<GQFieldRef> frefs= tref.getFieldRefs();
	    for(int i=0;i<frefs.size();i++) {
		GQFieldRef field=frefs.get(i);
		AnnotatedSourceField asf = field.getField();
		tupleSize+=asf.getByteSize();
	    }
	     return tupleSize;
	}
	else {
	    return -6;   //UNKNOWN
	}
    }

    /** Clone this object. This includes cloning everything below
     *	it in the tree which is stored in the child nodes.
     */
    public Object clone() {
	try {
	    LQExprNode ln =  (LQExprNode) super.clone(); // copy this entry

	    // need to clone children, otherwise all of the children will have the same parent

	    if ((children ==null)||(ln.getType()==SUBQUERY)){
		ln.children = null;
	    }
	    else {
		ln.children = new ArrayList<LQNode>(children.size());
		for (int i=0;i<children.size();i++) {
		    ln.children.add((LQNode)children.get(i).clone());
		}
	    }
	    return ln;
	}
	catch (Exception e) {
	    System.out.println(UnityDriver.i18n.getString("CloneException")+e);
	}
	// Null is returned only when cloning threw an exception.
	return null;
    }

    /** Tags this node with the source database with which the query is linked.
     *
     *	returns a set containing the databases referenced
     */
    public  HashSet<GQDatabaseRef>  getDatabaseRefs(GQDatabaseRef parentDB, boolean localExecution) {

	if (type == TABLE) {
	    if ((reference != null) && (reference instanceof GQDatabaseRef)) {
			database = (GQDatabaseRef) reference;
	    }
	}
	else
	    if(type == NPFUNCTION) {
		LQExprNode childNode = (LQExprNode) getChild(0);
		if ((childNode.reference != null) && (childNode.reference instanceof GQDatabaseRef)) {
			database = (GQDatabaseRef) childNode.reference;
		}
	}
    	else
	if (type == IDENTIFIER) {

	    if (content instanceof GQFieldRef) {

		GQFieldRef fref = (GQFieldRef) content;

		// A field without a table was aliased, so it runs on the parent's database. A table
		// without a parent database that was made for a subquery inherits that subquery node's
		// database.
		if (fref.getTable() == null) {
		    // Table reference is null, meaning it was aliased.
		    // Use the parent database.
		    database = parentDB;
		}
		else {
		    // We have a table reference, set the database reference to the
		    // source database of the field.
		    GQDatabaseRef dbref = fref.getTable().getParentDB();
		    if (dbref != null) {
			database = dbref;
		    }
		    else {
			// The table reference was generated for a subquery.
			GQTableRef tref = fref.getTable();
			if ((tref != null) && (tref.getNode() instanceof LQSubQueryNode)) {
			    database = tref.getNode().getDatabase();
			}
		    }
		}
	    }
	}
	else if(type == FUNCTION || type == DISTINCTAGGREGATEFUNCTION || type == AGGREGATEFUNCTION ||
			type == ARITHMETICFUNCTION || type == TABLEFUNCTION) {
	    // In local execution, scalar functions always run in the local engine.
	    if(localExecution && type == FUNCTION) {
		database = GQDatabaseRef.UNITYJDBC_DBREF;
	    } else{
		if(database==null) {
		    database = parentDB;
		}

		int supported = DatabaseMapping.isSupported(content.toString(),database,this);

		// anything not supported by the database is executed locally
		if(supported != 0 && supported != 1) {
		    database = GQDatabaseRef.UNITYJDBC_DBREF;
		}
	    }
	}
	else if (type == EXPRESSION) {
	    LQExprNode ln = (LQExprNode) getContent();
	    ln.setDatabase(parentDB, localExecution);
	    database = parentDB;
	}
        else if (type == SUBQUERY) {
	    if (database == null) {
		database = parentDB;  // default to the parent DB
	    }

	    // If the subquery is not supported by the current database, it is executed locally.
	    int supported = DatabaseMapping.isSupported("#SUBQUERY#", database, this);
	    if ((supported == 0) || (supported == 1)) {
			// database is supported
	    }
	    else {
		database = GQDatabaseRef.UNITYJDBC_DBREF;
	    }
	}
	else {
		database = parentDB;
	}

	HashSet<GQDatabaseRef> refs = new HashSet<GQDatabaseRef>(1);  // Most sets will only contain one value
	refs.add(database);
	return refs;
    }

    // This calculates the cost for evaluating this node.  For
    // a table reference, it is the size (in tuples) * the byte size.
    public void computeCost()
    {
	long inputRows = DEFAULT_ROW_COUNT;
	long inputRowSize = DEFAULT_ROW_SIZE;
        if(type == TABLE && content!=null && content instanceof GQTableRef) {
	    AnnotatedSourceTable ast = ((GQTableRef)content).getTable();
	    inputRows = ast.getNumTuples();
	    inputRowSize = ast.getTupleSize();

	}
	// assume a cost of 0.005 per byte
	cost = inputRows * inputRowSize * ROW_IO_COST_PER_BYTE;
	rows = inputRows;
    }


	/**
	 * @param val the integer value
	 * @return The IntExprNode value
	 */
	public static LQExprNode buildIntExprNode(int val) {
		LQExprNode n = new LQExprNode();
		n.setType(INTEGER);
		n.setContent(new Integer(val));
		return n;
	}


	/**
	 * @param en description of the Parameter
	 * @return The AggExprNode value
	 */
	public static LQExprNode buildAggExprNode(LQExprNode en) {
		LQExprNode n = new LQExprNode();
		n.setType(AGGREGATEFUNCTION);
		n.setContent("MIN");
		// For an aliased input, MIN wraps the underlying expression, and the result is re-aliased
		// to the column name, or to the old alias when there is no content.
		if (en.getType() == AS_IDENTIFIER) {
			// Add the column name, to the MIN(COLUMNNAME).
			n.addChild(en.getChild(0));
		}
		else {
			n.addChild(en);
		}

		LQExprNode alias = new LQExprNode();
		alias.setType(AS_IDENTIFIER);
		alias.setContent("AS");
		alias.addChild(n);
		LQExprNode rc = new LQExprNode();
		rc.setType(IDENTIFIER);
		Object content = en.getContent();
		if (content != null) {
			rc.setContent(content.toString());
			if (content instanceof GQFieldRef) {
				SourceField sf = ((GQFieldRef) content).getField();
				if (sf != null) {
					rc.setContent(sf.getColumnName());
				}
			}
		}
		else {
			// Content is not set
			rc.setContent(en.getChild(1).toString());
		}
		alias.addChild(rc);
		return alias;
	}

	/**
	 * Enter in the insert or update value as a parameter to be bound..
	 * @param val the value
	 * @param type the type of the value
	 * @param fref the field the value is for
	 * @return The parameter expression node
	 */
	public static LQExprNode buildParamExprNode(Object val, int type, GQFieldRef fref) {
		LQExprNode n = new LQExprNode();
		n.setType(PARAMETER);
		Object o = fref.getReference();
		// When the field already holds a bound Parameter, the value is stored into it, and the
		// field and the node are linked to each other. Otherwise, the raw value is kept as
		// content.
		if (o != null&&o instanceof Parameter) {
			Parameter p = (Parameter) o;
			p.setValue(val, type);
			n.setContent(p);
			n.setReference(fref);
			fref.setReference(n);
		}
		else {
			n.setContent(val);
		}
		return n;
	}

	/**
	 * Evaluates the expression without any input tuple.
	 * @param node the expression node
	 * @return the value, or null if it could not be evaluated
	 */
	public static Object evaluateExpression(LQExprNode node) {
		try {
			Expression expr = node.buildExpression(new Relation(),new Attribute(),new GlobalQuery(),null, null);
			Object val = expr.evaluate(new Tuple());
			return val;
		}
		catch (Exception e) {
			// Any failure to build or evaluate yields null, so callers cannot tell an error from a
			// genuine null value.
			return null;
		}
	}

	/**
	 * Check for table function..
	 * @return true if this node or any node below it is a table function
	 */
	public boolean hasTableFunction() {
		if (this.type == TABLEFUNCTION) {
			return true;
		}
		else {
			if (children !=null) {
				for (int i = 0; i < children.size(); i++) {
					LQExprNode en = (LQExprNode)children.get(i);
					if (en !=null) {
						if (en.hasTableFunction()) {
							return true;
						}
					}
				}
			}
			// A wrapped expression is searched as well as the children, so table functions inside
			// nested nodes are found.
			if (content instanceof LQExprNode) {
				return (((LQExprNode)content).hasTableFunction());
			}
			return false;
		}
	}
}
