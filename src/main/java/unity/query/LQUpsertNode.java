/*
 * Turns an insert node's target table, field list and value list into upsert statement text, using
 * the dialect's own keyword when the database mapping supplies one. toString prints that statement
 * with the subquery SQL on the next line.
 */
package unity.query;

import unity.mapping.DatabaseMapping;

public class LQUpsertNode extends LQInsertNode implements Cloneable {

  private static final long serialVersionUID = 1L;

  public LQUpsertNode() {
    super();
    type = UPSERT;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer(100);

    buf.append(generateSQL());
    buf.append('\n');
    buf.append(generateSubQuerySQL());

    return buf.toString();
  }

  /**
   * When there is no source table, the table name is empty. For example, fields a and b with
   * values 1 and 2 give "UPSERT INTO t (a, b) VALUES (1, 2)".
   */
  public String generateSQL() {
    String tableName = "";

    if (sourceTable != null) {
      tableName = sourceTable.getLocalName();
    }

    StringBuffer buf = new StringBuffer(100);

    // A dialect that has no UPSERT maps #UPSERT# to its own statement (H2: MERGE INTO).
    String upsert = DatabaseMapping.getMappingText("#UPSERT#", database, this);
    buf.append(upsert == null ? "UPSERT INTO" : upsert).append(' ').append(tableName);

    if (insertFields != null && insertFields.size() > 0) {
      buf.append(" (");

      // The loop stops one element early, so the last element is followed by ')' instead of ", ".
      for (int i = 0; i < insertFields.size() - 1; i++) {
        buf.append(((GQFieldRef) insertFields.get(i)).getName()).append(", ");
      }

      buf.append(((GQFieldRef) insertFields.get(insertFields.size() - 1)).getName()).append(')');
    }

    if (insertValues != null && insertValues.size() > 0) {
      buf.append(" VALUES (");

      for (int i = 0; i < insertValues.size() - 1; i++) {
        buf.append(((LQExprNode) insertValues.get(i)).generateSQL()).append(", ");
      }

      buf.append(((LQExprNode) insertValues
          .get(insertValues.size() - 1)).generateSQL()).append(')');
    }

    return buf.toString();
  }
}
