/*
 * Parse-tree node with only the constructors inherited in form from SimpleNode.
 */
package unity.parser;

class ASTSet extends SimpleNode
{
  public ASTSet(int id)
  {
    super(id);
  }

  public ASTSet(uql p, int id)
  {
    super(p, id);
  }

}
