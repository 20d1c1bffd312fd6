/*
 * SimpleNode subclass with only the id and parser-plus-id constructors.
 */
package unity.parser;

class ASTWindowFuncArgs extends SimpleNode
{
  public ASTWindowFuncArgs(int id)
  {
    super(id);
  }

  public ASTWindowFuncArgs(uql p, int id)
  {
    super(p, id);
  }

}
