/*
 * SimpleNode subclass with only the two forwarding constructors.
 */
package unity.parser;

class ASTIndexFields extends SimpleNode
{
  public ASTIndexFields(int id)
  {
    super(id);
  }

  public ASTIndexFields(uql p, int id)
  {
    super(p, id);
  }

}
