package unity.parser;

/**
 * Base class of the parse tree nodes. Besides the JJTree node members it lets the validater link a
 * node to the table or field it names (getReference) and edit the tree in place.
 */
public class SimpleNode implements Node
{
  protected Node parent;
  protected Node[] children;
  protected int id;

  /**
   * The GQTableRef or GQFieldRef the validater resolved this node to.
   */
  private Object reference;

  public SimpleNode(int i)
  {
    id = i;
  }

  public SimpleNode(uql p, int i)
  {
    this(i);
  }

  public void jjtOpen()
  {
  }

  public void jjtClose()
  {
  }

  public void jjtSetParent(Node n)
  {
    parent = n;
  }

  public Node jjtGetParent()
  {
    return parent;
  }

  public void jjtAddChild(Node n, int i)
  {
    // Grows the array only to i + 1. Slots below i that were never set stay null, and
    // jjtGetNumChildren counts them.
    if (children == null)
      children = new Node[i + 1];
    else if (i >= children.length)
    {
      Node c[] = new Node[i + 1];
      System.arraycopy(children, 0, c, 0, children.length);
      children = c;
    }
    children[i] = n;
  }

  public Node jjtGetChild(int i)
  {
    return children[i];
  }

  public int jjtGetNumChildren()
  {
    return (children == null) ? 0 : children.length;
  }

  public int getId()
  {
    return id;
  }

  public String toString()
  {
    // The id indexes jjtNodeName, so it must be a valid node type constant.
    return uqlTreeConstants.jjtNodeName[id];
  }

  public Object getReference()
  {
    return reference;
  }

  public void setReference(Object reference)
  {
    this.reference = reference;
  }

  /**
   * Returns the position of n among the children, or -1 if it is not a child.
   */
  public int findChild(Node n)
  {
    for (int i = 0; i < jjtGetNumChildren(); i++)
      if (children[i] == n)
        return i;
    return -1;
  }

  /**
   * Removes child i; the later children move one position to the left.
   */
  public void jjtRemoveChild(int i)
  {
    // i must be a valid child index. The removed node keeps its parent link.
    Node c[] = new Node[children.length - 1];
    System.arraycopy(children, 0, c, 0, i);
    System.arraycopy(children, i + 1, c, i, c.length - i);
    children = c;
  }

  /**
   * Inserts n as child i and makes this node its parent; the children from i on move one position
   * to the right.
   */
  public void InsertChild(int i, Node n)
  {
    // i may equal the child count, which appends. With no children only i = 0 fits the new
    // one-slot array.
    Node c[] = new Node[jjtGetNumChildren() + 1];
    if (children != null)
    {
      System.arraycopy(children, 0, c, 0, i);
      System.arraycopy(children, i, c, i + 1, children.length - i);
    }
    c[i] = n;
    children = c;
    n.jjtSetParent(this);
  }

  /**
   * Puts newNode in the place of the child oldNode.
   */
  public void replaceChild(Node oldNode, Node newNode)
  {
    // Does nothing when oldNode is not a child. The parent of newNode is not set here.
    int i = findChild(oldNode);
    if (i >= 0)
      children[i] = newNode;
  }
}
