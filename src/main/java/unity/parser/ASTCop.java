/*
 * A SimpleNode holding an operator name that can be read back through getName and is printed with
 * the Comparison_Op label.
 */
package unity.parser;

class ASTCop extends SimpleNode
{
  private String name;

  public ASTCop(int id)
  {
    super(id);
  }

  public ASTCop(uql p, int id)
  {
    super(p, id);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return "Comparison_Op: " + name;
  }

  public String getName()
  {
    return this.name;
  }
}
