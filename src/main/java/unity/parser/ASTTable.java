/*
 * A SimpleNode subclass that forwards its id and optional parser.
 */
package unity.parser;

class ASTTable extends SimpleNode
{
  public ASTTable(int id)
  {
    super(id);
  }

  public ASTTable(uql p, int id)
  {
    super(p, id);
  }

}
