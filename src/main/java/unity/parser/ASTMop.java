/*
 * A SimpleNode storing a name set by setName; toString prefixes it with Mult_Op.
 */
package unity.parser;

class ASTMop extends SimpleNode
{
  private String name;
  public ASTMop(int id)
  {
    super(id);
  }

  public ASTMop(uql p, int id)
  {
    super(p, id);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return "Mult_Op: " + name;
  }
}
