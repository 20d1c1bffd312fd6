package unity.parser;

/**
 * LIMIT clause. Type 0 (LIMIT count [OFFSET offset]) has the children count and offset; type 1
 * (LIMIT offset, count) has offset and count.
 */
class ASTLimit extends SimpleNode
{
  /**
   * Stays 0 until set, so the children are then read as count, then offset.
   */
  private int type;

  public ASTLimit(int id)
  {
    super(id);
  }

  public ASTLimit(uql p, int id)
  {
    super(p, id);
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public int getType()
  {
    return type;
  }
}
