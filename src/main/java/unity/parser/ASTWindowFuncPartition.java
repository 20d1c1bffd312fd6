/*
 * SimpleNode subclass adding no fields or methods beyond constructors.
 */
package unity.parser;

class ASTWindowFuncPartition extends SimpleNode
{
  public ASTWindowFuncPartition(int id)
  {
    super(id);
  }

  public ASTWindowFuncPartition(uql p, int id)
  {
    super(p, id);
  }

}
