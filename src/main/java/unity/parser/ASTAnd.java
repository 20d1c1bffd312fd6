/*
 * Parse-tree node with nothing beyond SimpleNode's two constructors.
 */
package unity.parser;

class ASTAnd extends SimpleNode
{
  public ASTAnd(int id)
  {
    super(id);
  }

  public ASTAnd(uql p, int id)
  {
    super(p, id);
  }

}
