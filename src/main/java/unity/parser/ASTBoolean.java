/*
 * A SimpleNode holding a name string, with a labelled toString and a boolean reading of the name.
 */
package unity.parser;

class ASTBoolean extends SimpleNode
{
  private String name;

  public ASTBoolean(int id)
  {
    super(id);
  }

  public ASTBoolean(uql p, int id)
  {
    super(p, id);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    return "Boolean: " + name;
  }

  /**
   * True only for a non-null name starting with lowercase t, so "true" gives true but "TRUE" and
   * null give false.
   */
  public boolean getValue()
  {
    return (name != null && name.startsWith("t"));
  }
}
