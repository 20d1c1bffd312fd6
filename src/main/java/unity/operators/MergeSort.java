package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.PriorityQueue;

import unity.engine.Tuple;
import unity.io.FileManager;
import unity.predicates.SortComparator;
import unity.query.LQNode;

/**
 * Sorts its input with an external merge sort bounded by the memory size it is given.
 * <p>
 * init reads the input into memory. Whenever the rows read exceed the memory size, they are
 * sorted and written to a temporary file (a run). If the input fits, the sorted rows are
 * returned from memory; otherwise the last rows are written as a run too and next merges
 * all runs, holding the current row of each run in a priority queue.
 */
public class MergeSort extends Operator
{
    private static final long serialVersionUID = 1L;

    private SortComparator comparator;
    /** Rows held in memory. */
    private ArrayList<Object[]> rows;
    /** Index of the next row to return from memory. */
    private int pos;
    /** Names of the run files. */
    private ArrayList<String> runNames;
    /** Open run files during the merge. */
    private BufferedInputStream[] runs;
    /** Current (smallest unreturned) row of each run. */
    private Object[][] heads;
    /** Indexes of the runs that still have rows, ordered by their current row. */
    private PriorityQueue<Integer> queue;

    public MergeSort(Operator in, long memorySize, SortComparator c, LQNode node)
    {
        super(new Operator[] { in }, memorySize);
        comparator = c;
        queryNode = node;
        setOutputRelation(in.getOutputRelation());
    }

    public void init() throws SQLException
    {
        super.init();
        runs = null;
        runNames = new ArrayList<String>();
        rows = new ArrayList<Object[]>();
        long used = 0;
        Tuple t = new Tuple(outputRelation);
        while (input[0].next(t))
        {
            // The value array is stored without a copy, so this relies on input filling t with a
            // new array for each row.
            rows.add(t.getValues());
            used += t.getSize();
            // The check follows the add, so a run can exceed memorySize by one row. Example: with
            // 1000000 bytes and 300-byte rows, the run is written at row 3334 (1000200 bytes).
            if (used > memorySize)
            {
                writeRun();
                used = 0;
            }
        }
        pos = 0;
        // No run was written, so the input fit in memory. runs stays null, which makes next read
        // from rows.
        if (runNames.isEmpty())
        {
            rows.sort(comparator);
            return;
        }
        // If the last row itself triggered a run, rows is empty here and no empty run file is
        // created.
        if (!rows.isEmpty())
            writeRun();
        runs = new BufferedInputStream[runNames.size()];
        heads = new Object[runs.length][];
        // The queue orders run indexes by heads, so heads[i] must be set before i is added.
        // readRun keeps that order.
        queue = new PriorityQueue<Integer>(runs.length, (a, b) -> comparator.compare(heads[a], heads[b]));
        try
        {
            for (int i = 0; i < runs.length; i++)
            {
                runs[i] = FileManager.openInputFile(runNames.get(i));
                // The first row of every run primes the queue before next is called.
                readRun(i);
            }
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
    }

    /**
     * Sorts the rows in memory and writes them to a new run file.
     */
    private void writeRun() throws SQLException
    {
        rows.sort(comparator);
        String name = FileManager.createTempFileName("mergesort_run");
        runNames.add(name);
        try
        {
            BufferedOutputStream out = FileManager.openOutputFile(name);
            for (int i = 0; i < rows.size(); i++)
            {
                Tuple t = new Tuple(rows.get(i), outputRelation);
                t.write(out);
                incrementIOBytes(t.getSize());
            }
            FileManager.closeFile(out);
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
        // The list is reused for the next run. After the last run it is empty, so next merges only
        // from files.
        rows.clear();
    }

    /**
     * Reads the next row of run i into heads[i] and queues the run, or closes it at its end.
     */
    private void readRun(int i) throws IOException
    {
        Tuple t = new Tuple(outputRelation);
        if (t.read(runs[i]))
        {
            incrementIOBytes(t.getSize());
            heads[i] = t.getValues();
            queue.add(i);
        }
        else
        {
            // A finished run is set to null so that close does not close it a second time.
            FileManager.closeFile(runs[i]);
            runs[i] = null;
        }
    }

    public boolean next(Tuple t) throws SQLException
    {
        if (runs == null)
        {
            if (pos >= rows.size())
                return false;
            t.setValues(rows.get(pos++));
        }
        else
        {
            // Polling gives the run with the smallest current row. An empty queue means every run
            // is used up.
            Integer i = queue.poll();
            if (i == null)
                return false;
            // t takes the head before readRun replaces heads[i] with a new array, so the returned
            // values stay intact.
            t.setValues(heads[i]);
            try
            {
                readRun(i);
            }
            catch (IOException e)
            {
                throw new SQLException(e);
            }
        }
        incrementRowsOut();
        return true;
    }

    /**
     * Closes the input and deletes the run files.
     */
    public void close() throws SQLException
    {
        super.close();
        try
        {
            for (int i = 0; runs != null && i < runs.length; i++)
                if (runs[i] != null)
                    FileManager.closeFile(runs[i]);
        }
        catch (IOException e)
        {
            throw new SQLException(e);
        }
        runs = null;
        rows = null;
        // runNames is null when init never ran. The files are deleted only after their streams are
        // closed.
        if (runNames != null)
            for (int i = 0; i < runNames.size(); i++)
                new File(runNames.get(i)).delete();
    }

    public String getName()
    {
        return "MERGE SORT";
    }

    public String toString()
    {
        return "MERGE SORT: (MemorySizeInBytes=" + memorySize + ")";
    }
}
