package unity.parser;

/**
 * Floating point literal; the name is its text, with a leading "-" for a negative number.
 */
class ASTFloat extends SimpleNode
{
  private String name;

  public ASTFloat(int id)
  {
    super(id);
  }

  public ASTFloat(uql p, int id)
  {
    super(p, id);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    // Example: "Float: -1.5".
    return "Float: " + name;
  }
}
