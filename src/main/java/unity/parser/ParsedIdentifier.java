package unity.parser;

/**
 * Used to store identifiers in lists or trees Will contain the naming aliasing
 * information for portions of the user query
 */
public class ParsedIdentifier
{
  public String name; // Name of the column/table being aliased
  public String aliasName; // Alias for the column being aliased as
  public SimpleNode parseNode; // link to the AST node for this identifier.
  public ParsedIdentifier()
  {
  }

  /**
   * The alias appears in parentheses only when it is set, e.g. name emp with alias e gives "emp
   * (e)".
   */
  public String toString()
  {
    if (aliasName != null)
      return name + " (" + aliasName + ")";
    else
      return (name);
  }

}
