/*
 * A SimpleNode storing a name set by setName, which toString prints with the Identifier label.
 */
package unity.parser;

class ASTMyID extends SimpleNode
{
  private String name;

  public ASTMyID(int id)
  {
    super(id);
  }

  public ASTMyID(uql p, int id)
  {
    super(p, id);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return "Identifier: " + name;
  }
}
