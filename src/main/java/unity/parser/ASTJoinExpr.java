package unity.parser;

/**
 * Join of the tables before it in the same parent. The type is INNER JOIN, LEFT OUTER JOIN,
 * RIGHT OUTER JOIN or FULL OUTER JOIN, so the text of outer joins contains OUTER.
 */
class ASTJoinExpr extends SimpleNode
{
  /**
   * Read by prefix in LQTreeBuilder: LEFT and RIGHT set one outer flag, FULL sets both, INNER
   * neither.
   */
  private String type;

  public ASTJoinExpr(int id)
  {
    super(id);
  }

  public ASTJoinExpr(uql p, int id)
  {
    super(p, id);
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getType()
  {
    return type;
  }

  public String toString()
  {
    return "JoinExpr: " + type;
  }
}
