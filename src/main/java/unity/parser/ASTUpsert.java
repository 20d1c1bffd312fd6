/*
 * Parse-tree node adding nothing beyond SimpleNode's constructors.
 */
package unity.parser;

class ASTUpsert extends SimpleNode
{
  public ASTUpsert(int id)
  {
    super(id);
  }

  public ASTUpsert(uql p, int id)
  {
    super(p, id);
  }

}
