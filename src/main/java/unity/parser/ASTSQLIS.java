/*
 * A SimpleNode storing a name set by setName; toString prints it with the String label.
 */
package unity.parser;

class ASTSQLIS extends SimpleNode
{
  private String name;
  public ASTSQLIS(int id)
  {
    super(id);
  }

  public ASTSQLIS(uql p, int id)
  {
    super(p, id);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return "String: " + name;
  }
}
