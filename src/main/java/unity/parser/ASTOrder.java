/*
 * SimpleNode subclass with nothing but forwarding constructors.
 */
package unity.parser;

class ASTOrder extends SimpleNode
{
  public ASTOrder(int id)
  {
    super(id);
  }

  public ASTOrder(uql p, int id)
  {
    super(p, id);
  }

}
