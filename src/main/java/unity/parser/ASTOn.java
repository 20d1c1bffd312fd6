/*
 * Parse-tree node that only passes its id and parser to SimpleNode.
 */
package unity.parser;

class ASTOn extends SimpleNode
{
  public ASTOn(int id)
  {
    super(id);
  }

  public ASTOn(uql p, int id)
  {
    super(p, id);
  }

}
