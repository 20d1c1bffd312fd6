/*
 * SimpleNode subclass consisting only of its two constructors.
 */
package unity.parser;

class ASTRowValues extends SimpleNode
{
  public ASTRowValues(int id)
  {
    super(id);
  }

  public ASTRowValues(uql p, int id)
  {
    super(p, id);
  }

}
