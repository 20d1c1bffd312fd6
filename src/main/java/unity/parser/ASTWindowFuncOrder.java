/*
 * A parse-tree node that only passes construction through to SimpleNode.
 */
package unity.parser;

class ASTWindowFuncOrder extends SimpleNode
{
  public ASTWindowFuncOrder(int id)
  {
    super(id);
  }

  public ASTWindowFuncOrder(uql p, int id)
  {
    super(p, id);
  }

}
