package unity.parser;

/**
 * INTERVAL value unit; the child is the value and the unit (DAY, YEAR_MONTH, ...) is kept as text.
 */
class ASTInterval extends SimpleNode
{
  private String unit;

  public ASTInterval(int id)
  {
    super(id);
  }

  public ASTInterval(uql p, int id)
  {
    super(p, id);
  }

  public void setUnit(String unit)
  {
    this.unit = unit;
  }

  public String toString()
  {
    // Shows only the unit, e.g. "Interval: DAY"; the value is the child.
    return "Interval: " + unit;
  }
}
