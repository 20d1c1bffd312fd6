/*
 * A SimpleNode that stores a name set through setName; toString prints that name with the Arith_Op
 * label.
 */
package unity.parser;

class ASTAop extends SimpleNode
{
  private String name;
  public ASTAop(int id)
  {
    super(id);
  }

  public ASTAop(uql p, int id)
  {
    super(p, id);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return "Arith_Op: " + name;
  }

}
