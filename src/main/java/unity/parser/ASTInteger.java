package unity.parser;

/**
 * Integer literal; the name is its text, with a leading "-" for a negative number.
 */
class ASTInteger extends SimpleNode
{
  private String name;

  public ASTInteger(int id)
  {
    super(id);
  }

  public ASTInteger(uql p, int id)
  {
    super(p, id);
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String toString()
  {
    // Example: "Integer: -42".
    return "Integer: " + name;
  }
}
