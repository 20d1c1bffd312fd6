/*
 * Checks that a tuple's binary form round-trips, once through a byte array with getBytes and
 * setBytes and once as a sequence of tuples written to a temporary file and read back. Values must
 * come back equal and of the same class, nulls included.
 */
package unity.engine;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

import unity.io.FileManager;

/**
 * A tuple's binary form, as the joins buffer rows in memory (getBytes/setBytes) and spill them to
 * temporary files (write/read through FileManager).
 */
class TupleTest
{
    /**
     * assertArrayEquals alone would accept a value of another class that compares equal, so each
     * class is checked too.
     */
    static void assertSameValues(Object[] expected, Object[] actual)
    {
        assertArrayEquals(expected, actual);
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i] == null ? null : expected[i].getClass(), actual[i] == null ? null : actual[i].getClass());
    }

    @Test
    void binaryRoundTripKeepsValuesClassesAndNulls() throws Exception
    {
        Timestamp ts = Timestamp.valueOf("2024-02-29 13:45:01.123456789");
        // One value of each supported kind, with a null in the middle and one at the end, and a
        // non-ASCII string.
        Object[] v = {7, null, 1L << 40, 2.5, 1.5f, new BigDecimal("-12.340"), "Zoë's ☃", Date.valueOf("2020-01-31"),
                Time.valueOf("23:59:58"), ts, Boolean.TRUE, new byte[] {0, -1, 2}, null};
        Tuple t = new Tuple(v, null);
        Tuple back = new Tuple();
        back.setBytes(t.getBytes());
        assertSameValues(v, back.getValues());
        // The timestamp keeps all nine digits of its nanoseconds.
        assertEquals(123456789, ((Timestamp) back.getObject(9)).getNanos());
        // getSize must report exactly the length of getBytes.
        assertEquals(t.getBytes().length, t.getSize());

        // A null beside an empty string shows that the two stay distinct after reading back.
        Object[] empty = {null, ""};
        String file = FileManager.createTempFileName("tupletest");
        try (OutputStream out = FileManager.openOutputFile(file))
        {
            t.write(out);
            new Tuple(empty, null).write(out);
        }
        try (InputStream in = FileManager.openInputFile(file))
        {
            Tuple r = new Tuple();
            assertTrue(r.read(in));
            assertSameValues(v, r.getValues());
            assertTrue(r.read(in));
            assertSameValues(empty, r.getValues());
            // read returns false once both tuples have been read, marking the end of the file.
            assertFalse(r.read(in));
        }
    }
}
