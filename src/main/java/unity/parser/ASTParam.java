/*
 * SimpleNode subclass whose toString returns the question mark regardless of any children.
 */
package unity.parser;

/**
 * Node for token "?"
 */
class ASTParam extends SimpleNode
{
  public ASTParam(int id)
  {
    super(id);
  }

  public ASTParam(uql p, int id)
  {
    super(p, id);
  }

  public String toString()
  {
    return "?";
  }

}
