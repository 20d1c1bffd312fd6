package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.predicates.JoinPredicate;
import unity.query.LQNode;
import unity.util.HashFunc;

/**
 * Implements the dynamic hash join, the default join algorithm. Supports inner, left, right and
 * full outer joins. The output relation is the left input's attributes followed by the right's.
 * <p>
 * Algorithm (left is the build input, right the probe input):
 * <pre>
 * build: hash each left tuple on its join key into one of NUM_PARTITIONS partitions held in
 *        memory. Whenever the memory size is exceeded, the largest partition in memory is
 *        written to a temporary file, and later left tuples of that partition go to the file.
 * probe: for each right tuple, if its partition is in memory output it joined with all
 *        matching left tuples; otherwise write it to the partition's probe file.
 * then, for each partition: if it was written to disk, read its left tuples back into memory
 *        and join them with the tuples of its probe file.
 * </pre>
 * For a right outer join, a right tuple without a match is output padded with NULLs. For a left
 * outer join, the left tuples of a partition that never matched are output padded with NULLs
 * once the partition is finished. A join predicate that is not an equi-join hashes every tuple to 0,
 * which puts all left tuples into one partition that is searched for every right tuple.
 */
public class DynamicHashJoin extends Operator
{
    private static final long serialVersionUID = 1L;

    private static final int NUM_PARTITIONS = 16;
    private JoinPredicate pred;
    private boolean isLeftOuterJoin;
    private boolean isRightOuterJoin;
    private Relation left, right;
    /** Left tuples of each partition in memory (null once written to disk). */
    private HashBuffer[] parts;
    /** Bytes of each partition in memory. */
    private long[] partSize;
    /** Names of the build and probe files of each partition written to disk. */
    private String[] buildNames, probeNames;
    private BufferedOutputStream[] buildFiles, probeFiles;
    /** Probe file being read for the current partition. */
    private BufferedInputStream probeIn;
    /** -1 while reading the right input, else the partition being finished. */
    private int part;
    /** Left tuples (serialized) to output with the current right tuple. */
    private ArrayList<byte[]> matches;
    private int curLoc;
    private Tuple leftTuple, rightTuple, buildTuple;
    /** Right tuple the current matches are output with. */
    private Tuple current;
    private Tuple nullRightTuple;
    private byte[] nullLeftBytes;

    public DynamicHashJoin(Operator[] in, JoinPredicate p, long memorySize, boolean isLeftOuterJoin,
                           boolean isRightOuterJoin, LQNode node)
    {
        super(in, memorySize);
        pred = p;
        queryNode = node;
        this.isLeftOuterJoin = isLeftOuterJoin;
        this.isRightOuterJoin = isRightOuterJoin;
        left = in[0].getOutputRelation();
        right = in[1].getOutputRelation();
        Relation out = new Relation(left);
        out.mergeRelation(right);
        setOutputRelation(out);
        leftTuple = new Tuple(left);
        buildTuple = new Tuple(left);
        rightTuple = new Tuple(right);
        // These are all-NULL padding rows. The right one pads left outer rows, and the left bytes
        // pad right outer rows.
        nullRightTuple = new Tuple(new Object[right.getNumAttributes()], right);
        nullLeftBytes = new Tuple(new Object[left.getNumAttributes()], left).getBytes();
    }

    /**
     * Builds the partitions from the left input.
     */
    public void init() throws SQLException
    {
        super.init();
        parts = new HashBuffer[NUM_PARTITIONS];
        partSize = new long[NUM_PARTITIONS];
        buildNames = new String[NUM_PARTITIONS];
        probeNames = new String[NUM_PARTITIONS];
        buildFiles = new BufferedOutputStream[NUM_PARTITIONS];
        probeFiles = new BufferedOutputStream[NUM_PARTITIONS];
        for (int i = 0; i < NUM_PARTITIONS; i++)
            parts[i] = new HashBuffer(1000, pred, left);
        matches = new ArrayList<byte[]>();
        curLoc = 0;
        part = -1;
        long used = 0;
        try
        {
            while (input[0].next(leftTuple))
            {
                int h = pred.getHashKeyInput1(leftTuple);
                int p = HashFunc.getPartition(h, NUM_PARTITIONS);
                // This partition was spilled, so later left tuples of it go straight to its build
                // file and do not count toward used.
                if (parts[p] == null)
                {
                    leftTuple.write(buildFiles[p]);
                    incrementIOBytes(leftTuple.getSize());
                    continue;
                }
                byte[] b = leftTuple.getBytes();
                parts[p].insert(h, b);
                partSize[p] += b.length;
                used += b.length;
                // Only tuple bytes are counted, not index overhead. With memorySize 100 and
                // partitions of 60 and 50 bytes, used is 110, the 60-byte partition is spilled,
                // and used drops to 50.
                if (used > memorySize)
                    used -= spill();
            }
            // Build files are closed so that startPartition can read them back.
            for (int i = 0; i < NUM_PARTITIONS; i++)
                if (buildFiles[i] != null)
                    FileManager.closeFile(buildFiles[i]);
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
    }

    /**
     * Writes the largest partition in memory to a temporary file.
     * @return the number of bytes freed
     */
    private long spill() throws IOException
    {
        // The partition just inserted into is still in memory, so a partition is always found. On
        // equal sizes the lower index wins.
        int p = -1;
        for (int i = 0; i < NUM_PARTITIONS; i++)
            if (parts[i] != null && (p == -1 || partSize[i] > partSize[p]))
                p = i;
        buildNames[p] = FileManager.createTempFileName("dhj_build");
        buildFiles[p] = FileManager.openOutputFile(buildNames[p]);
        for (int i = 0; i < parts[p].rows.size(); i++)
        {
            buildTuple.setBytes(parts[p].rows.get(i));
            buildTuple.write(buildFiles[p]);
            incrementIOBytes(buildTuple.getSize());
        }
        parts[p] = null;
        // partSize[p] still holds the partition's bytes, which is the amount freed.
        return partSize[p];
    }

    public boolean next(Tuple result) throws SQLException
    {
        while (true)
        {
            // Pending matches are returned one per call before the next right tuple is fetched.
            if (curLoc < matches.size())
            {
                buildTuple.setBytes(matches.get(curLoc++));
                result.mergeTuple(buildTuple, current, getOutputRelation(), true);
                incrementRowsOut();
                return true;
            }
            try
            {
                if (!nextMatches())
                    return false;
            }
            catch (IOException e)
            {
                throw new SQLException(e);
            }
        }
    }

    /**
     * Finds the next list of matches to output.
     * @return false when the join is done
     */
    private boolean nextMatches() throws SQLException, IOException
    {
        matches.clear();
        curLoc = 0;
        // Matches pair with the right tuple by default. Left outer padding switches current to
        // nullRightTuple.
        current = rightTuple;
        if (part < 0)
        {
            if (input[1].next(rightTuple))
            {
                probe();
                // This returns true even when matches is empty; next then simply asks again.
                return true;
            }
            // When the right input ends, the probe files are closed before the partitions are
            // finished in order from 0.
            for (int i = 0; i < NUM_PARTITIONS; i++)
                if (probeFiles[i] != null)
                    FileManager.closeFile(probeFiles[i]);
            startPartition(0);
        }
        while (part < NUM_PARTITIONS)
        {
            if (probeIn != null)
            {
                // Tuples from a probe file belong to the partition being finished.
                if (rightTuple.read(probeIn))
                {
                    incrementIOBytes(rightTuple.getSize());
                    probe();
                    return true;
                }
                FileManager.closeFile(probeIn);
                probeIn = null;
            }
            // By now this partition has seen every right tuple: from the input if it stayed in
            // memory, or from its probe file if it was spilled. Its unmatched rows are therefore
            // final.
            HashBuffer finished = parts[part];
            // The finished partition is dropped before the next spilled one is loaded, so at most
            // one spilled partition is read back at a time.
            parts[part] = null;
            startPartition(part + 1);
            if (isLeftOuterJoin)
            {
                finished.getNonMatched(matches);
                current = nullRightTuple;
            }
            // matches holds the byte arrays themselves, so clearing the buffer does not lose the
            // padded rows.
            finished.clear();
            if (matches.size() > 0)
                return true;
        }
        return false;
    }

    /**
     * Probes the partition of rightTuple, or writes the tuple to the partition's probe file
     * while the partition is on disk and the right input is being read.
     */
    private void probe() throws SQLException, IOException
    {
        int h = pred.getHashKeyInput2(rightTuple);
        // While a partition is being finished, every probe-file tuple belongs to it, so the hash
        // is not used to pick the partition.
        int p = part < 0 ? HashFunc.getPartition(h, NUM_PARTITIONS) : part;
        if (parts[p] == null)
        {
            if (probeFiles[p] == null)
            {
                probeNames[p] = FileManager.createTempFileName("dhj_probe");
                probeFiles[p] = FileManager.openOutputFile(probeNames[p]);
            }
            rightTuple.write(probeFiles[p]);
            incrementIOBytes(rightTuple.getSize());
            return;
        }
        parts[p].find(h, rightTuple, matches);
        // An unmatched right tuple is output once, with an all-NULL left side.
        if (isRightOuterJoin && matches.size() == 0)
            matches.add(nullLeftBytes);
    }

    /**
     * Makes partition p current. A partition on disk is read back into memory and its probe
     * file is opened.
     */
    private void startPartition(int p) throws SQLException, IOException
    {
        part = p;
        // Partitions never spilled are still in memory and need no loading. A value of p equal to
        // NUM_PARTITIONS ends the finishing loop.
        if (p >= NUM_PARTITIONS || buildNames[p] == null)
            return;
        parts[p] = new HashBuffer(1000, pred, left);
        BufferedInputStream in = FileManager.openInputFile(buildNames[p]);
        while (leftTuple.read(in))
        {
            incrementIOBytes(leftTuple.getSize());
            // Rows are re-hashed with the same key function, so find uses the same hash values as
            // during the build.
            parts[p].insert(pred.getHashKeyInput1(leftTuple), leftTuple.getBytes());
        }
        FileManager.closeFile(in);
        if (probeNames[p] != null)
            probeIn = FileManager.openInputFile(probeNames[p]);
    }

    /**
     * Closes the inputs and deletes the temporary files.
     */
    public void close() throws SQLException
    {
        super.close();
        try
        {
            if (probeIn != null)
                FileManager.closeFile(probeIn);
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
        probeIn = null;
        // buildNames is null if init never ran.
        for (int i = 0; buildNames != null && i < NUM_PARTITIONS; i++)
        {
            if (buildNames[i] != null)
                new File(buildNames[i]).delete();
            if (probeNames[i] != null)
                new File(probeNames[i]).delete();
        }
        parts = null;
    }

    public String getName()
    {
        return "DYNAMIC HASH JOIN";
    }

    public String toString()
    {
        return "DYNAMIC HASH JOIN: " + pred.toString(left, right) + "   (MemorySizeInBytes=" + memorySize + ")";
    }
}
