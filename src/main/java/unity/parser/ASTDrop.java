/*
 * Parse-tree node adding nothing to SimpleNode but constructors.
 */
package unity.parser;

class ASTDrop extends SimpleNode
{
  public ASTDrop(int id)
  {
    super(id);
  }

  public ASTDrop(uql p, int id)
  {
    super(p, id);
  }

}
