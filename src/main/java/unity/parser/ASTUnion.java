package unity.parser;

/**
 * Right operand of a UNION; getType is "ALL" for UNION ALL and empty otherwise.
 */
class ASTUnion extends SimpleNode
{
  /**
   * Starts empty rather than null, so getType never returns null unless null is set.
   */
  private String type = "";

  public ASTUnion(int id)
  {
    super(id);
  }

  public ASTUnion(uql p, int id)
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
}
