/*
 * A SimpleNode holding a type string that toString prints before " INDEX ".
 */
package unity.parser;

class ASTIndex extends SimpleNode
{
  public ASTIndex(int id)
  {
    super(id);
  }

  public ASTIndex(uql p, int id)
  {
    super(p, id);
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String toString()
  {
    return type + " INDEX ";
  }

  public String getType()
  {
    return type;
  }

  /**
   * Starts empty, so before setType is called toString gives just " INDEX ".
   */
  private String type = "";
}
