package unity.parser;

/**
 * SELECT list. Its children are the output expressions, each optionally followed by an As node;
 * "*" and DISTINCT are flags, not children.
 */
class ASTSelect extends SimpleNode
{
  /**
   * When set, the projection adds the fields of every table after the listed items, or a literal *
   * if none are known.
   */
  private boolean all;
  /**
   * Also makes ORDER BY keep alias references instead of the aliased expressions.
   */
  private boolean distinct;

  public ASTSelect(int id)
  {
    super(id);
  }

  public ASTSelect(uql p, int id)
  {
    super(p, id);
  }

  public void setAll(boolean all)
  {
    this.all = all;
  }

  /**
   * True if the list contains a bare "*".
   */
  public boolean getAll()
  {
    return all;
  }

  public void setDistinct(boolean distinct)
  {
    this.distinct = distinct;
  }

  public boolean isDistinct()
  {
    return distinct;
  }
}
