package unity.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.query.GQFieldRef;
import unity.query.GQTableRef;
import unity.query.LQExprNode;
import unity.query.LQNode;
import unity.util.StringFunc;

/**
 * This is the implementation of <code>java.sql.ResultSetMetaData</code> for 
 * Unity.
 * <p>
 */
public class UnityResultSetMetaData implements ResultSetMetaData {

	private String[] columnHeaders;			// an item for each column
	private Relation relation;
	
	public UnityResultSetMetaData(Relation relation) throws SQLException {
		this.relation = relation;
		// Headers are computed once here with double-quote delimiters removed. getColumnCount and
		// getColumnLabel read only this array.
		columnHeaders = new String[relation.getNumAttributes()];
		for(int i=0; i < relation.getNumAttributes(); i++) {
			columnHeaders[i] = StringFunc.undelimitName(relation.getAttribute(i).getName(), '\"');
		}
	}

	/**
	 * This returns the array held by this object. Changes to its elements show up in
	 * getColumnLabel and getColumnName.
	 */
	public String[] getColumnHeaders() {
		return columnHeaders;
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getCatalogName(int)
	 */
	public String getCatalogName(int column) throws SQLException {
		SourceField field = getBaseField(column);
		if(field != null)
			return field.getTableCatalog();
		else
			return "";
	}
	
	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getColumnClassName(int)
	 */
	public String getColumnClassName(int column) throws SQLException {
		// The column index is converted to the relation's 0-based position.
		return Attribute.getTypeClass(relation.getAttributeType(column-1));
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getColumnCount()
	 */
	public int getColumnCount() throws SQLException {
		return columnHeaders.length;
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getColumnDisplaySize(int)
	 */
	public int getColumnDisplaySize(int column) throws SQLException {
		SourceField field = getBaseField(column);
		if(field != null)
			return field.getColumnDisplaySize();
		else
			return relation.getAttribute(column-1).getDisplaySize();
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getColumnLabel(int)
	 */
	public String getColumnLabel(int column) throws SQLException {
		// Since columns can only be referenced by their header label in the
		// LQE tree, we might as well use the header label as the java label.
		return columnHeaders[column-1];
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getColumnName(int)
	 */
	public String getColumnName(int column) throws SQLException {
		// Use the column name from the field that was the source of this data
		// attribute.  If there was none, then just use the title from the 
		// relation and remove quotes.
		SourceField field = getBaseField(column);
		// The source field's name is preferred over the query's column header, so an aliased
		// column reports its underlying name. The header is the fallback.
		if(field != null) {
			return StringFunc.undelimitName(field.getColumnName(), '\"');
		} else
			return StringFunc.undelimitName(columnHeaders[column-1], '\"');
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getColumnType(int)
	 */
	public int getColumnType(int column) throws SQLException {
		// Try to get data type from source field, 
		// otherwise use the attribute storage type.
		SourceField field = getBaseField(column);
		// A source type of 0 or 90000 is not reported. That case, and a column with no base field,
		// both use the attribute's own stored type.
		if(field != null) {
			int type = field.getDataType();
			// Ignore this types because they don't make a difference to 
			// Unity internally.
			if(type != 0 && type != 90000)
				return type;
		}
		return relation.getAttribute(column-1).getType();
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getColumnTypeName(int)
	 */
	public String getColumnTypeName(int column) throws SQLException {
		SourceField field = getBaseField(column);
		if(field != null)
			return field.getDataTypeName();
		else 
			return 
				Attribute.getTypeName(relation.getAttribute(column-1).getType());
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getPrecision(int)
	 */
	public int getPrecision(int column) throws SQLException {
		return relation.getAttribute(column-1).getPrecision();
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getScale(int)
	 */
	public int getScale(int column) throws SQLException {
		SourceField field = getBaseField(column);
		if(field != null)
			return field.getDecimalDigits();
		else
			return relation.getAttribute(column-1).getScale();
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getSchemaName(int)
	 */
	public String getSchemaName(int column) throws SQLException {
		SourceField field = getBaseField(column);
		// A field with no parent table gives "" as the schema.
		if(field != null && field.getParentTable() != null) {
			return field.getParentTable().getSchemaName();
		}
		return "";
		
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#getTableName(int)
	 */
	public String getTableName(int column) throws SQLException {
		// The name is chosen in this order: the relation's "name" property, then the query's table
		// alias, then the referenced source table's name, then the base field's table name. If
		// none is found, the result is "".
		if(relation != null) {
			// First see if there is a prop on the relation that has a special
			// RS name.
			String tempName = relation.getProperty("name");
			if(tempName != null)
				return StringFunc.undelimitName(
					StringFunc.undelimitName(tempName, '`'), '\"');
			
			// Next, try to get the true alias name used for this column in 
			// the query statement.
			Attribute a = relation.getAttribute(column-1);
			if(a != null) {
				Object ref = a.getReference();
				if(ref != null && ref instanceof GQFieldRef) {
					GQTableRef tref = ((GQFieldRef)ref).getTable();
					if(tref != null)  {
						// An empty alias counts as no alias, so the source table name is used
						// instead.
						if(tref.getAliasName() != null &&
							!tref.getAliasName().equals("")) {
							return StringFunc.undelimitName(
								StringFunc.undelimitName(tref.getAliasName(), 
									'`'), '\"');
						} else {
							SourceTable table = tref.getTable();
							if(table != null) {
								return StringFunc.undelimitName(
									StringFunc.undelimitName(table.getTableName(), 
										'`'), '\"');
							}
						}
					}
				}
			}
		}
		
		// Use the table name of the field that was the source of this data
		// attribute.  If there was none, then just leave blank.
		SourceField field = getBaseField(column);
		if(field != null) {
			return field.getTableName();
		}
		return "";
	}
	
	
	/**
	 * The base field's own table name is preferred. When there is no field, or its table name is
	 * null or empty, this falls back to getTableName. That may return a query alias instead of a
	 * real table name.
	 */
	public String getBaseTableName(int column) throws SQLException {
		// Use the table name of the field that was the source of this data
		// attribute.. If there was none, then just try and get some name.
		String tableName = null;
		SourceField field = getBaseField(column);
		if(field != null) {
			tableName = field.getTableName();
			if(tableName != null && !tableName.equals(""))
				return StringFunc.undelimitName(
						StringFunc.undelimitName(tableName, 
								'`'), '\"');
		}
		return getTableName(column);
	}


	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#isAutoIncrement(int)
	 */
	public boolean isAutoIncrement(int column) throws SQLException {
		//not supported
		SourceField field = getBaseField(column);
		if(field == null)
			return false;
		
		return false;
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#isCaseSensitive(int)
	 */
	public boolean isCaseSensitive(int column) throws SQLException {
		// string attributes are treated as case sensitive
		return Attribute.isStringType(relation.getAttribute(column-1).getType());
	}
	
	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#isCurrency(int)
	 */
	public boolean isCurrency(int column) throws SQLException {
		return false;
	}
	
	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#isDefinitelyWritable(int)
	 */
	public boolean isDefinitelyWritable(int column) throws SQLException {
		// ResultSet from Unity Connection is read-only
		return false;
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#isNullable(int)
	 */
	public int isNullable(int column) throws SQLException {
		// Try to take this table's column nullability from the underlying
		// source field's nullability.
		SourceField field = getBaseField(column);
		// The field's nullability is passed through unchanged. Without a base field, nullability
		// is reported as unknown.
		if(field != null)
			return field.getNullable();
		else
			return columnNullableUnknown;
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#isReadOnly(int)
	 */
	public boolean isReadOnly(int column) throws SQLException {
		// ResultSet from Unity Connection is read-only - unless the column 
		// has a field reference.
		SourceField field = getBaseField(column);
		// A column is writable only when it traces back to a source field. Computed columns with
		// no base field are read-only.
		if(field == null)
			return true;
		return false;
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#isSearchable(int)
	 */
	public boolean isSearchable(int column) throws SQLException {
		return true;
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#isSigned(int)
	 */
	public boolean isSigned(int column) throws SQLException {
		// just return whether or not the attribute is a number
		return Attribute.isNumberType(relation.getAttribute(column-1).getType());
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#isWrapperFor(java.lang.Class)
	 */
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	/* (non-Javadoc)
	 * @see java.sql.ResultSetMetaData#isWritable(int)
	 */
	public boolean isWritable(int column) throws SQLException {
		// ResultSet from Unity Connection is read-only
		return false;
	}

	/**
	 * Get the SourceField that generated the Attribute at the specified 
	 * index of the Relation field.
	 * 
	 * @param column the index of the <code>Attribute</code>
	 * @return the source <code>SourceField</code>, or null
	 */
	public SourceField getBaseField(int column) {
		// Columns are 1-based here and 0-based in the relation. A missing relation or an index
		// outside 1..getNumAttributes() gives null, and each caller then uses its own fallback.
		if(relation == null)
			return null;
		
		// If out of bounds, return null.
		if(column < 1 || column > relation.getNumAttributes())
		{
			return null;
		}
		
		// Get attribute at desired column.
		// Check if it still has a reference to a SourceField.
		Attribute attr = relation.getAttribute(column-1);
		Object ref = attr.getReference();
		// An alias refers to the expression it names.
		if(ref instanceof GQFieldRef && ((GQFieldRef)ref).getReference() instanceof LQExprNode)
			ref = ((LQExprNode)((GQFieldRef)ref).getReference()).getContent();
		// If it directly references a SourceField, return the SourceField.
		if(ref != null && ref instanceof GQFieldRef) {
			GQFieldRef gqfref = (GQFieldRef)ref;
			if(gqfref.getField() != null)
				return gqfref.getField();
		
		}
		
		// If it's more indirect... check if the parent node is an "AS"
		// clause
		// AND that the label name of this Atribute matches the "AS" alias label
		if(ref != null && ref instanceof LQExprNode) {
			LQExprNode en = (LQExprNode)ref;
			LQNode parent = en.getParent();
			if(parent != null)  {
				Object parentContent = parent.getContent();
				if(parentContent != null && parentContent.toString().equals("AS")) {
					LQNode childNode = parent.getChild(1);
					if(childNode != null) {
						Object childContent = childNode.getContent();
						if(childContent != null && attr != null &&
								childContent.toString().equals(attr.getName())) {
							// Try to get SourceField from child0 expr node.
							ref = en.getChild(0).getContent();
							if(ref != null && ref instanceof GQFieldRef) {
								GQFieldRef gqfref = (GQFieldRef)ref;
								if(gqfref.getField() != null)
									return gqfref.getField();
							}
						}
					}
				}
			}
		}
		
		
		return null;
	}

	/* (non-Javadoc)
	 * @see java.sql.Wrapper#unwrap(java.lang.Class)
	 */
	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		try {
			// This succeeds only when iface is this class or one of its supertypes or interfaces.
			// Any other class is reported as an SQLException.
			return iface.cast(this);
		}
		catch(ClassCastException cce) {
			throw new SQLException("ERROR: Failed to wrap to " + iface.toString());
		}
	}
}
