package unity.engine;

/**
 * TypeValue encapsulates a value and its type.
 */
public class TypeValue {
    public Object value;
    public int type;
}
