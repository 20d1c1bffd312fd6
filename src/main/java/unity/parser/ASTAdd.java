/*
 * A SimpleNode subclass that has only the id and parser-plus-id constructors.
 */
package unity.parser;

class ASTAdd extends SimpleNode
{
  public ASTAdd(int id)
  {
    super(id);
  }

  public ASTAdd(uql p, int id)
  {
    super(p, id);
  }

}
