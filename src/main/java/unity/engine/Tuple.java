package unity.engine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;

import unity.util.StringFunc;

/**
 * One row: an array of plain Java values (Integer, Long, Double, Float, BigDecimal, String,
 * java.sql.Date/Time/Timestamp, Boolean, byte[]; null for SQL NULL), in the order of the
 * attributes of the relation it belongs to.
 * <p>
 * A tuple also has a binary form, used where rows are buffered or written to files: each value
 * is written with a one-byte tag for its class, so every value, including null, reads back as the
 * same class and value. Other serializable values are written with Java serialization.
 */
public class Tuple implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * The tags are part of the binary form. Changing them makes data written earlier read back as
     * the wrong classes.
     */
    private static final byte NULL = 0, INTEGER = 1, LONG = 2, DOUBLE = 3, FLOAT = 4, DECIMAL = 5, STRING = 6,
            DATE = 7, TIME = 8, TIMESTAMP = 9, BOOLEAN = 10, BYTES = 11, OBJECT = 12;
    private Object[] values;

    public Tuple()
    {
    }

    /**
     * Creates a tuple with room for one value per attribute of the relation, all null.
     */
    public Tuple(Relation r)
    {
        values = new Object[r.getNumAttributes()];
    }

    /**
     * Creates a tuple holding the given values of a row of the relation.
     */
    public Tuple(Object[] values, Relation r)
    {
        this.values = values;
    }

    /**
     * Returns the value array itself (null if none has been set).
     */
    public Object[] getValues()
    {
        return values;
    }

    /**
     * Sets the value array; it is kept, not copied.
     */
    public void setValues(Object[] values)
    {
        this.values = values;
    }

    public Object getObject(int i)
    {
        return values[i];
    }

    public int getNumFields()
    {
        return values.length;
    }

    /**
     * Makes this tuple hold a copy of the values of t.
     */
    public void copy(Tuple t)
    {
        // The copy is shallow, so byte[] values are shared.
        values = (t.values == null) ? null : t.values.clone();
    }

    /**
     * Makes this tuple hold the values of left followed by those of right (a row of the relation
     * out).
     *
     * @param newValues if true the values go into a new array, otherwise this tuple's array is
     *            reused when it has the size of out
     */
    public void mergeTuple(Tuple left, Tuple right, Relation out, boolean newValues)
    {
        // Reusing the array overwrites it for anyone still holding the old values. Left and right
        // together must have no more values than out has attributes.
        if (newValues || values == null || values.length != out.getNumAttributes())
            values = new Object[out.getNumAttributes()];
        System.arraycopy(left.values, 0, values, 0, left.values.length);
        System.arraycopy(right.values, 0, values, left.values.length, right.values.length);
    }

    /**
     * Returns the values as an SQL row value, e.g. (1, 'a', NULL).
     */
    public String toSQLString()
    {
        StringBuilder buf = new StringBuilder("(");
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
                buf.append(", ");
            buf.append(StringFunc.formatSQLValue(values[i]));
        }
        return buf.append(')').toString();
    }

    public String toString()
    {
        return Arrays.toString(values);
    }

    /**
     * Returns the binary form of the values.
     */
    public byte[] getBytes()
    {
        // The capacity is a first guess of 16 bytes per value plus 4 for the count; the stream
        // grows as needed.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(16 * values.length + 4);
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // The count comes first so that setBytes can size the array before reading.
            out.writeInt(values.length);
            for (Object v : values)
            {
                if (v == null)
                    out.writeByte(NULL);
                else if (v instanceof Integer)
                {
                    out.writeByte(INTEGER);
                    out.writeInt((Integer) v);
                }
                else if (v instanceof Long)
                {
                    out.writeByte(LONG);
                    out.writeLong((Long) v);
                }
                else if (v instanceof Double)
                {
                    out.writeByte(DOUBLE);
                    out.writeDouble((Double) v);
                }
                else if (v instanceof Float)
                {
                    out.writeByte(FLOAT);
                    out.writeFloat((Float) v);
                }
                else if (v instanceof BigDecimal)
                {
                    out.writeByte(DECIMAL);
                    // BigDecimal is written as its toString text, which keeps the scale: 1.50
                    // reads back as 1.50, and 1E+3 reads back with the same value and scale.
                    writeBytes(out, v.toString().getBytes(StandardCharsets.UTF_8));
                }
                else if (v instanceof String)
                {
                    out.writeByte(STRING);
                    writeBytes(out, ((String) v).getBytes(StandardCharsets.UTF_8));
                }
                else if (v instanceof Date)
                {
                    out.writeByte(DATE);
                    out.writeLong(((Date) v).getTime());
                }
                else if (v instanceof Time)
                {
                    out.writeByte(TIME);
                    out.writeLong(((Time) v).getTime());
                }
                else if (v instanceof Timestamp)
                {
                    out.writeByte(TIMESTAMP);
                    out.writeLong(((Timestamp) v).getTime());
                    // getTime gives only whole milliseconds, so the nanos are written too and set
                    // back on reading. For .123456789, the long carries .123 and the int
                    // 123456789.
                    out.writeInt(((Timestamp) v).getNanos());
                }
                else if (v instanceof Boolean)
                {
                    out.writeByte(BOOLEAN);
                    out.writeBoolean((Boolean) v);
                }
                else if (v instanceof byte[])
                {
                    out.writeByte(BYTES);
                    writeBytes(out, (byte[]) v);
                }
                else
                {
                    out.writeByte(OBJECT);
                    ByteArrayOutputStream object = new ByteArrayOutputStream();
                    ObjectOutputStream objectOut = new ObjectOutputStream(object);
                    objectOut.writeObject(v);
                    // close flushes the object stream before its bytes are taken.
                    objectOut.close();
                    writeBytes(out, object.toByteArray());
                }
            }
        }
        catch (IOException e)
        {
            // A value that cannot be serialized fails in writeObject; that failure surfaces here
            // as an unchecked exception.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    private static void writeBytes(DataOutputStream out, byte[] b) throws IOException
    {
        // The prefix is the length in bytes, not characters: "é" is written as length 2 followed
        // by 2 bytes.
        out.writeInt(b.length);
        out.write(b);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException
    {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return b;
    }

    /**
     * Sets the values from their binary form (as made by {@link #getBytes()}), into a new array.
     */
    public void setBytes(byte[] b)
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        try
        {
            Object[] v = new Object[in.readInt()];
            for (int i = 0; i < v.length; i++)
            {
                // NULL has no case: the new array already holds null in that slot.
                switch (in.readByte())
                {
                    case INTEGER:
                        v[i] = in.readInt();
                        break;
                    case LONG:
                        v[i] = in.readLong();
                        break;
                    case DOUBLE:
                        v[i] = in.readDouble();
                        break;
                    case FLOAT:
                        v[i] = in.readFloat();
                        break;
                    case DECIMAL:
                        v[i] = new BigDecimal(new String(readBytes(in), StandardCharsets.UTF_8));
                        break;
                    case STRING:
                        v[i] = new String(readBytes(in), StandardCharsets.UTF_8);
                        break;
                    case DATE:
                        v[i] = new Date(in.readLong());
                        break;
                    case TIME:
                        v[i] = new Time(in.readLong());
                        break;
                    case TIMESTAMP:
                        Timestamp ts = new Timestamp(in.readLong());
                        ts.setNanos(in.readInt());
                        v[i] = ts;
                        break;
                    case BOOLEAN:
                        v[i] = in.readBoolean();
                        break;
                    case BYTES:
                        v[i] = readBytes(in);
                        break;
                    case OBJECT:
                        v[i] = new ObjectInputStream(new ByteArrayInputStream(readBytes(in))).readObject();
                        break;
                }
            }
            // The values are replaced only after every value has been read, so a failed read
            // leaves the tuple as it was.
            values = v;
        }
        catch (IOException | ClassNotFoundException e)
        {
            // Truncated data ends in an EOFException and is reported here.
            throw new IllegalArgumentException("Invalid binary tuple", e);
        }
    }

    /**
     * Returns the size of the binary form in bytes.
     */
    public int getSize()
    {
        // The whole binary form is built again on each call.
        return getBytes().length;
    }

    /**
     * Writes the binary form to the stream, preceded by its length.
     */
    public void write(OutputStream out) throws IOException
    {
        byte[] b = getBytes();
        // DataOutputStream writes straight through to out and is not closed, so out stays open for
        // the next tuple.
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(b.length);
        data.write(b);
    }

    /**
     * Reads the next tuple written by {@link #write(OutputStream)}.
     *
     * @return false at the end of the stream
     */
    public boolean read(InputStream in) throws IOException
    {
        // The wrapper does not buffer, so no bytes past this tuple are taken from in, and tuples
        // can be read one after another from the same stream.
        DataInputStream data = new DataInputStream(in);
        int length;
        try
        {
            // An end of stream anywhere in the length, even after part of it, is taken as the end.
            // An end inside the body instead throws EOFException from readFully.
            length = data.readInt();
        }
        catch (EOFException e)
        {
            return false;
        }
        byte[] b = new byte[length];
        data.readFully(b);
        setBytes(b);
        return true;
    }
}
