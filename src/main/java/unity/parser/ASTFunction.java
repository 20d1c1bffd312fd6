package unity.parser;

/**
 * Function call; the children are the arguments, followed by an Over node for a window function.
 */
class ASTFunction extends SimpleNode
{
  private String name;
  private boolean distinct;

  public ASTFunction(int id)
  {
    super(id);
  }

  public ASTFunction(uql p, int id)
  {
    super(p, id);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public void setDistinct(boolean distinct)
  {
    this.distinct = distinct;
  }

  /**
   * True for an aggregate over distinct values, as in COUNT(DISTINCT x).
   */
  public boolean isDistinct()
  {
    // False unless setDistinct(true) was called.
    return distinct;
  }

  public String toString()
  {
    // Shows only the name; the arguments are the child nodes.
    return "Function: " + name;
  }
}
