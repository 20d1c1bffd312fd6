/*
 * SimpleNode subclass that only forwards its constructors.
 */
package unity.parser;

class ASTAs extends SimpleNode
{
  public ASTAs(int id)
  {
    super(id);
  }

  public ASTAs(uql p, int id)
  {
    super(p, id);
  }

}
