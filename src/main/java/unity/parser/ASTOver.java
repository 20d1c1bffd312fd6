/*
 * A parse-tree node that adds no state or behavior to SimpleNode.
 */
package unity.parser;

class ASTOver extends SimpleNode
{
  public ASTOver(int id)
  {
    super(id);
  }

  public ASTOver(uql p, int id)
  {
    super(p, id);
  }

}
