package unity.engine;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * CachedTableData allows for access to a list of rows of data that has
 * already been fetched at an earlier point.
 * This is a fast way to step through data that can fit in memory, but requires
 * that the entire contents of data be stored in memory.
 *
 * <p>Note: This table cannot be used to update the data; its clear method
 * does nothing.
 *
 */
public class CachedTableData extends TableData {
  protected ArrayList<Tuple> rows;

  /**
   * Use this to temporarily hold the attribute names from the relation that
   * created the current data.
   */
  protected Relation relation;
  /**
   * Cursor for next only; get does not move it, and nothing resets it.
   */
  private long lastRowIndex;


  /**
   * Creates a new <code>TableData</code> table using the given list of rows.
   *
   *@param  rows  The rows held by this table.
   */
  public CachedTableData(ArrayList<Tuple> rows) {
    super(null ,false,0);
    // The list is kept by reference, not copied, so later changes to it show through this table.
    this.rows = rows;
    this.lastRowIndex = 0;
  }
  
  
  /**
   * Get number of rows, i.e. row index of a non-existing row one after the last
   * one.
   *
   *@return    The afterLast value
   */
  public int afterLast(Tuple t) throws SQLException {
    return  rows.size() + 1;
  }


  /**
   * Move cursor to given row and read values into given tuple.
   *
   *@param  index        The row to read from.
   *@param  t            The tuple to read the values into.
   *@return              True if the given row was read.
   */
  public boolean get(int index, Tuple t) throws SQLException {
    // Index 0 and negatives are before the first row.
    if (index < 1) {
      return  false;
    }
    // Convert the 1-based row number to the list's 0-based position.
    index--;
    if (index >= rows.size()) {
      return  false;
    }

    t.setValues(rows.get(index).getValues());
    return  true;
  }


  /**
   * For compatibility - Allows for the atomic swapping of internal data sets. Does nothing for cachedTableData
   */
  public void clear() {
  }

  /**
   * Move cursor to next row and read values into given tuple.
   *
   *@param  t            The tuple to read the values into.
   *@return              True if a row was read.
   */
  public boolean next(Tuple t) throws SQLException {
    // Reads rows in list order from the first; returns false once all have been read.
    if (lastRowIndex < rows.size()) {
      t.setValues(rows.get((int) lastRowIndex++).getValues());
      return  true;
    }
    else {
      return  false;
    }
  }


  /**
   * Sets the relation describing the data.
   *
   *@param  relation      The new relation
   */
  public void setRelation(Relation relation) {
    this.relation = relation;
  }






  
}
