package unity.operators;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.io.FileManager;
import unity.predicates.JoinPredicate;
import unity.query.LQNode;
import unity.util.HashFunc;

/**
Implements a Nested Loops Join strategy.

Clients should use this class by instantiating with parameters for the two
children to join, a JoinPredicate (the join condition that links them),
and the buffer size(bytes) for the nested loop join.
Typically, the bufferSize will be as large as possible while satisfying
constraints that permit other components to run (i.e., they also have bounded
memory requirements).

Algorithm of the NestedLoopJoin operator is basically as follows:
(where left (tableA) is "outer" [fills buffer] and
      right(tableB) is "inner" [reads from a file after the first pass])

fill the buffer with tuples t1 from tableA until the memory limit is reached
If tableA fit entirely into the buffer, then
  foreach tuple t2 in tableB
     output t2 joined with all matching t1 in the buffer
else
-- first pass --
  foreach t2 in tableB
     output t2 joined with all matching t1 in the buffer
     write t2 to disk
-- end first pass --

repeat
    -- restart pass --
    refill the buffer with the next tuples t1 from tableA
    foreach t2 in disk
      output t2 joined with all matching t1 in the buffer
    -- end restart pass --
until all tuples have been read from tableA

For outer joins, tuples without a match are padded with NULL values.
*/
public class NestedLoopJoin extends Operator {

  private static final long serialVersionUID = 1L;

  /*
   * JOIN variables
   */
  /** The predicate this operator is evaluating. */
  private JoinPredicate pred;
  /** The var in which tuples are created for output. */
  private Tuple tupleLeft;
  /** The var in which tuples are created for output. */
  private Tuple tupleRight;
  /** Buffer used to hold a chunk (hopefully all) of the outer table. */
  private MemoryBuffer bufferLeft;
  /** Buffer used for hash-join case */
  private HashBuffer hashLeft;
  /** Is the HASHJOIN or MEMORYBUFFER being used? */
  private boolean isHashLeft;
  /** How much memory is this JOIN allowed to use in bytes? */
  private long memorySizeInBytes;
  /** How much memory is this JOIN utilizing? */
  private long memoryUsedInBytes;
  /** Initial capacity of the JOIN buffer structures. */
  private int bufferSize;
  /** Does the OuterTable fit entirely into memory (one pass)? */
  private boolean onePass;
  /** Are we on the first (others) join for the right hand side table? */
  private boolean firstPass;
  /** Handle to open disk file during the first join. */
  private BufferedOutputStream outFile;
  /** Name of file to write to and read from. */
  private String rightFileName;
  /** Handle to open disk file during subsequent joins. */
  private BufferedInputStream inFile;
  /** Is the first operator in this JOIN an "outer join?" */
  private boolean isLeftOuterJoin;
  /** Is the second operator in this JOIN an "outer join?" */
  private boolean isRightOuterJoin;
  /** Tuple of NULL values, used when left join and none match. */
  private Tuple nullRightTuple;
  /** Tuple of NULL values, used when right join and none match. */
  private Tuple nullLeftTuple;
  /** Schema for the children operators in this join. */
  private Relation left,  right;
  /** Is right (inner table) empty? */
  private boolean emptyRight;
  /** Saved matches from probe and search into buffer. */
  private ArrayList<byte[]> matches;
  /** Index of the current location in the list of matches that has been produced. */
  private int curLoc;
  /** Used to determine if left outer join is done. */
  private boolean doneLeftJoin;
  /** How many tuples in buffer? */
  private int bufferCount;
  /** Should inner (file) table closed and rescanned from the beginning? */
  private boolean resetRight;
  /** Indicates that this join is done; don't do anything else in next(). */
  private boolean joinDone;

  /** For right outer join, what tuples in the right table have a match?  The flag
  must be set for the indexed tuple in right operator. */
  private ArrayList<BitSet> rightMatches;
  /** The size of each bitset object */
  private static int BIT_SET_SIZE = 65536;
  /** Index of the current tuple from the right child. */
  private int tupleIndex;
  /** Is this the final buffer fill for the outer join (needed only once for entire join)? */
  private boolean lastPass;
  /** Used to construct result tuples. */
  private Tuple buildTuple;

  /**
   * Constructs a nestedLoopJoin which does *not* directly support
   * LEFT or RIGHT OUTER JOIN constructs.
   */
  public NestedLoopJoin(Operator[] in, JoinPredicate p, int memorySize,
                        LQNode queryNode) {
    // Delegates with both outer-join flags off, so no NULL-padding tuples are built.
    this(in, p, memorySize, false, false, queryNode);
  }

  public NestedLoopJoin(Operator[] in, JoinPredicate p, int memorySize, boolean isLeftOuterJoin,
                        boolean isRightOuterJoin) {
    // Delegates with no query node.
    this(in, p, memorySize, isLeftOuterJoin, isRightOuterJoin, null);
  }

  /**
   * Constructs a NestedLoopJoin from a JoinAlg and its children.
   * @param in children operators (left.right)
   * @param p conditions for doing this join
   * @param memorySize amount of memory to use for this join's tuple buffer
   * @param isLeftOuterJoin are we doing left outer join on this operator?
   * @param isRightOuterJoin are we doing right outer join on this operator?
   */
  public NestedLoopJoin(Operator[] in, JoinPredicate p, int memorySize, boolean isLeftOuterJoin,
                        boolean isRightOuterJoin, LQNode queryNode) {
    super(in, 0L);
    pred = p;
    this.queryNode = queryNode;
    // This is the byte limit that fillLeftBuffer checks against; the int argument is widened to
    // long.
    memorySizeInBytes = memorySize;
    /** Initial capacity used to pre-allocate the buffer structures */
    bufferSize = 16000;

    this.isLeftOuterJoin = isLeftOuterJoin;
    this.isRightOuterJoin = isRightOuterJoin;
    doneLeftJoin = false;
    joinDone = false;
    lastPass = false;
    // Create the result schema: left-relation followed by right-relation
    // That's what results will contain
    left = input[0].getOutputRelation();
    tupleLeft = new Tuple(left);
    // Receives the left-side bytes stored in matches, so it uses the left schema: the buffers hold
    // only left tuples.
    buildTuple = new Tuple(left);

    right = input[1].getOutputRelation();
    tupleRight = new Tuple(right);

    // Output columns are all left attributes followed by all right attributes, and next() merges
    // in that same order, left first.
    Relation out = new Relation(left);
    out.mergeRelation(right);
    setOutputRelation(out);

    // New tuple used for adding null values onto results which do not have a match
    if (isLeftOuterJoin) {
      Object[] vals = new Object[right.getNumAttributes()];
      Arrays.fill(vals, null);
      nullRightTuple = new Tuple(vals, right);
    }
    if (isRightOuterJoin) {
      Object[] vals = new Object[left.getNumAttributes()];
      Arrays.fill(vals, null);
      nullLeftTuple = new Tuple(vals, left);
    }
  }

 /**
  * Prepares the JOIN for execution. It prepares children and initializes
  * internal datastructures.
  */
 public void init() throws SQLException {
   // Prepare the child operators according to standard execution rules
   input[0].init();
   input[1].init();

   // Prepare for first tuple creation of join.
   // Read the first tuple from the right table
   emptyRight = !input[1].next(tupleRight);
   if (!emptyRight) {
     if (pred != null) {
       // Only an equi-join uses the hash buffer. With a null predicate isHashLeft stays false and
       // the scan buffer is used.
       isHashLeft = pred.isEquiJoin();
     }
     /* Attempt to load as much as possible from the left child into buffer */
     if (isHashLeft) {
       hashLeft = new HashBuffer(bufferSize, pred, left);
     } else {
       bufferLeft = new MemoryBuffer(bufferSize, left, pred);
     }
     // True only when the left child ran out before the memory limit was reached, so one buffer
     // holds the whole outer table and no temp file is needed.
     onePass = fillLeftBuffer();
     // If the left operator (outer table) fit into memory, no need to write to disk
     matches = new ArrayList<byte[]>();
     // Probes the right tuple read above; next() returns these matches first.
     getProbeMatches(); // produces matches for tupleRight
     if (onePass) {
       // If right outer join and no match, add special tuple
       if (isRightOuterJoin && matches.size() == 0)
         matches.add(nullLeftTuple.getBytes());
     } else {
       /*
        Find a name for a file which is both unique to this *instance* of the query processor
          and does not conflict with other files
        */
       rightFileName = FileManager.createTempFileName("nlj_rightfile");
       // Match flags are needed only when several passes are made, since a right tuple can match
       // in one buffer fill and not in another.
       if (isRightOuterJoin) {
         /* Create 1 bitset to begin. More will be created if necessary by dynamic expansion */
         rightMatches = new ArrayList<BitSet>(1);
         BitSet b = new BitSet(BIT_SET_SIZE); // 8K
         rightMatches.add(b);
         if (matches.size() > 0)
           setRightMatchFlag(0);
       }
       try {
         outFile = FileManager.openOutputFile(rightFileName);
       } catch (IOException e) {
         throw new SQLException( e);
       }
     }
     // Makes the first multi-pass iteration write right tuples to the temp file as they are read
     // from the child.
     firstPass = true;
   }
 }

 /**
  * Gets the first or next tuple in the JOIN. Blocks (doesn't return) until the next tuple is ready.
  * Can only fail if all the records on the right-hand side table have been processed.
  * Right-hand size table records could be one to many times with the left hand side table
  * records depending on matches to the join predicate.
  * @return true if a result tuple was produced, false if the join is finished
  */
 public boolean next(Tuple result) throws SQLException {

   // Once the join has finished, every later call returns false without touching the children.
   if (joinDone)
     return false;

   if (!emptyRight) {
     /* Loop until a result tuple is produced or the join is finished */
     while (true) {
       // Output the next matched left-right result
       if (curLoc < matches.size())  {
         // Get the next result
         buildTuple.setBytes(matches.get(curLoc++));
         // Merge the left with the cached tuple from the right operator
         result.mergeTuple(buildTuple, tupleRight, getOutputRelation(), true);
         incrementRowsOut();
         return true;
       }

       /*****************************************************************************************
        * JOIN ALGORITHM
        *****************************************************************************************/

       if (onePass) {
         // Get the next right tuple and probe the in-memory buffer
         if (input[1].next(tupleRight)) {
           /* getProbeMatches(MemoryBuffer,tupleRight) collects matches into the state variable of this
           class -- stores them in "matches" array */
           getProbeMatches();
           // If right outer join and no match, add special tuple
           if (isRightOuterJoin && matches.size() == 0)
             matches.add(nullLeftTuple.getBytes());
         } else { // inner table is exhausted - time for the outer join loop

           if (!doneLeftJoin) {
             // If left outer join and has not matched, return NULL with one tuple from the left
             if (isLeftOuterJoin)
             { tupleRight = nullRightTuple;
               // tupleRight now points at the NULL tuple, so unmatched left tuples come out padded
               // on the right. getNonMatched adds to the list, so the list is emptied first.
               matches.clear();
               if (isHashLeft)
                 hashLeft.getNonMatched(matches);
               else
                 bufferLeft.getNonMatched(matches);
               curLoc = 0;
             }
             // The unmatched-left phase runs only once; the next time the matches run out, the
             // join ends.
             doneLeftJoin = true;
           } else {
             joinDone = true;
             return false;  // exhausted all possibilities...
           }
         }
       } else {
         /*****************************************************************************************
          * FILE JOIN: left table does not fit in memory; use disk file for inner table join algorithm
          *****************************************************************************************/
         if (resetRight) {
           // Before the buffer is refilled, its left tuples that never matched are emitted with
           // NULLs. doneLeftJoin makes this happen once per fill, and the continue returns those
           // rows before the refill below runs.
           if (isLeftOuterJoin && !doneLeftJoin) {
             doneLeftJoin = true;
             // Add a NULL value tuple on to results for an unjoined tuple
             matches.clear();
             if (isHashLeft)
               hashLeft.getNonMatched(matches);
             else
               bufferLeft.getNonMatched(matches);
             if (matches.size() > 0) {
               curLoc = 0;
               tupleRight = nullRightTuple;
               continue; // to main loop, return this NULL result and finish. Next time dropthru
             }
           }
           // Both flags are cleared here so the next buffer fill gets its own unmatched-left
           // phase.
           resetRight = false;
           doneLeftJoin = false;
           // Rescan the right table from the temp file
           try {
             inFile = FileManager.openInputFile(rightFileName); // readFromFile stream
           } catch (IOException e) {
             throw new SQLException( e);
           }
           boolean moreTuples = fillLeftBuffer();
           // A fresh tuple is needed because tupleRight may still point at nullRightTuple, which
           // reading from the file must not overwrite.
           tupleRight = new Tuple(right);
           // Indexes restart at 0 each pass, so a tuple's index is its position in the temp file
           // and lines up with the flag set for it in earlier passes.
           tupleIndex = 0;
           if (bufferCount == 0) {  // no more left tuples to do the join with
             // Even with an empty buffer, a right outer join needs one more pass over the file
             // with lastPass set, so that right tuples never flagged as matched get their
             // NULL-padded row.
             if (isRightOuterJoin && !lastPass) {
               // Do one more pass over the right tuples with the last pass flag set
               lastPass = true;
               continue;
             } else {
               try { FileManager.closeFile(inFile); } catch (IOException e) { throw new SQLException( e); }
               joinDone = true;
               return false;
             }
           } else {
             // fillLeftBuffer returns true when the left child is exhausted, so this fill is the
             // last one and unmatched right tuples may now be padded.
             lastPass = moreTuples;
           }
         } // end resetRight

         // The current right tuple is written only after its matches have been emitted, and is
         // then replaced by the next one. The file thus holds every right tuple once, in child
         // order.
         if (firstPass) {
           /************************************************************************************
            * First pass through a disk based nested loop join: write a temp file of the operator
           */
           try { tupleRight.write(outFile); } catch (IOException e) { throw new SQLException( e); }
           incrementIOBytes(tupleRight.getSize());
           if (input[1].next(tupleRight)) {
             getProbeMatches();
             // The tuple just read gets the next index in file order, the same index it will have
             // in later passes.
             tupleIndex++;
             if (isRightOuterJoin && matches.size() > 0) {
               setRightMatchFlag(tupleIndex);
             }
           } else {
             // The right child is read only once; later passes rescan the temp file instead.
             input[1].close();
             try { FileManager.closeFile(outFile); } catch (IOException e) { throw new SQLException( e); }
             resetRight = true;
             firstPass = false;
           }
         } else { // second and subsequent passes: read a temp file for the inner loop join
           // Read the right tuple in & then perform join; leads to loop around right only
           boolean readRight;
           try { readRight = tupleRight.read(inFile); } catch (IOException e) { throw new SQLException( e); }
           if (readRight) {
             getProbeMatches();
             incrementIOBytes(tupleRight.getSize());
             if (isRightOuterJoin) {
               // A match in any fill sets the flag. The NULL-padded row is added only in the last
               // pass, and only if no fill ever matched this tuple.
               if (matches.size() > 0) setRightMatchFlag(tupleIndex);
               else if (lastPass && !getRightMatchFlag(tupleIndex)) {
                 matches.add(nullLeftTuple.getBytes()); // no match found in any pass
               }
             }
             tupleIndex++;
           } else {
             // The current buffer probe fill was exhausted. Reset the right table
             try { FileManager.closeFile(inFile); } catch (IOException e) { throw new SQLException( e); }
             // Implies buffer reset with all unjoined left tuples for right outer join
             resetRight = true;
           }
        }  // end right loop
      } // end file nested loop join
    } // while
  } // end if (!emptyRight) case


  // INNER TABLE IS EMPTY: then respond with null tuple if exist, or done
  //
  if (!isLeftOuterJoin)
     return false;

   // With an empty inner table, a left outer join returns each left tuple padded with NULLs; other
   // join types return no rows.
   if(input[0].next(tupleLeft)) {
     result.mergeTuple(tupleLeft, nullRightTuple, getOutputRelation(), true);
     incrementRowsOut();
     return true; // updating result
   } else {
     return false; // done, so close and exit
   }
 }


 /**
  * Closes out operators used in this JOIN (allows e.g. release of their output streams (sets))
  * as soon as this is finished using them.
  */
 public void close() throws SQLException {
   super.close(); // handles children
   // Clears whichever of the two buffers init chose; an empty right child left both unmade.
   if (isHashLeft)
     hashLeft.clear();
   else if (bufferLeft != null) bufferLeft.clear();
   try {
     if (outFile != null) FileManager.closeFile(outFile);
     if (inFile != null) FileManager.closeFile(inFile);
   } catch (IOException e) { throw new SQLException( e); }
 }

 /*
  * Find the flag for this index idx in the RightMatch object list
  */
 private BitSet getRightMatchBitSet(int idx) {
  // round(idx/65536)
  int bitSetNum = HashFunc.getHighBitValue(idx, 16, BIT_SET_SIZE);
  BitSet b;
  // Indexes grow by one per right tuple, so at most one new BitSet has to be appended at a time.
  if (bitSetNum >= rightMatches.size()) {
    b = new BitSet(BIT_SET_SIZE);
    rightMatches.add(b);
  } else {
    b = rightMatches.get(bitSetNum);
  }
  return b;
 }

 /* Set the flag in RightMatch tuples object for index idx to true
  * @param idx the position of this tuple just read from right child */
 private void setRightMatchFlag(int idx) {
   BitSet b =  getRightMatchBitSet(idx);
   // One bit per right tuple, set once it has matched in any buffer fill.
   b.set(HashFunc.getBucket(idx, BIT_SET_SIZE));
 }

 /**
  * Get the flag in RightMatch tuples object for index idx and return
  */
 private boolean getRightMatchFlag(int idx) {
   BitSet b =  getRightMatchBitSet(idx);
   return b.get(HashFunc.getBucket(idx, BIT_SET_SIZE));
 }

/* Utility routine to get matches from the left operator for this join condition
   and the cached (right operator) tuple.
  Store the results as a list of tuples in a class instance variable for matches.
 */
 private void getProbeMatches() throws SQLException  {
   if (isHashLeft) {
     // The key comes from the right tuple's side of the equi-join predicate.
     int hashKey = pred.getHashKeyInput2(tupleRight);
     hashLeft.find(hashKey, tupleRight, matches);
   } else {
     bufferLeft.find(tupleRight, matches);
   }
   // Makes next() start emitting from the first new match.
   curLoc = 0;
 }

 /**
  * Utility routine used to buffer the *left* child operator tuples
  * for this JOIN operator.  Tuples are pulled from the left operator
  * until the memory limit is reached or the left operator is exhausted.
  * @return true if no more tuples are available from the left operator
  */
 private boolean fillLeftBuffer() throws SQLException {
   boolean noMoreTuples = false;
   // Counts and byte usage restart on each fill. A bufferCount of 0 after a fill means the left
   // child had nothing left.
   bufferCount = 0;
   memoryUsedInBytes = 0;
   // Ensure current buffer is empty
   if (isHashLeft) hashLeft.clear();  else bufferLeft.clear();
   // At least one tuple is stored per fill, and the tuple that reaches the limit is still kept:
   // with a 100-byte limit and 30-byte tuples, four tuples (120 bytes) are buffered. The result is
   // false whenever the limit stops the loop, even if the left child has no more tuples.
   do {
     noMoreTuples = !input[0].next(tupleLeft);
     if (noMoreTuples)
         // If no more tuples to store, don't try to write one.
         return noMoreTuples;
     // Create a copy of the tuple in the buffer
     // Copy first, then store. It's confusing, but for the hash, first extract hashkey value
     int hashValue = isHashLeft ? pred.getHashKeyInput1(tupleLeft) : 0;
     // tupleLeft is reused for every read, so the buffer keeps its own copy of the bytes.
     byte[] b = new byte[tupleLeft.getBytes().length];
     System.arraycopy(tupleLeft.getBytes(), 0, b, 0, b.length);
     memoryUsedInBytes += b.length;
     bufferCount++;
     if (isHashLeft)
       hashLeft.insert(hashValue, b);
     else bufferLeft.insert(b);
   } while (memoryUsedInBytes < memorySizeInBytes);
   return noMoreTuples;
 }

 public String toString() {
   StringBuilder sb = new StringBuilder(250);
   sb.append("NESTED LOOP JOIN: ");
   if (pred != null)
     sb.append( pred.toString(input[0].getOutputRelation(), input[1].getOutputRelation()));
   else sb.append("CROSS-PRODUCT");
   sb.append("   (BufferSizeInBytes=" + memorySizeInBytes + ")");
   return sb.toString();
 }

 /**
  * Returns the name of this operator.
  */
 public String getName() {
   return "NESTED LOOP JOIN";
 }

  public String getDescription() {
    return toString();
  }


  /**
   * Obtains the costs for this Nested Loop Join operator.
   * @return cost
   */
  public double getCost() {
    long tuples1    = input[0].getRows(); // get number of rows from the left child
    long tuples2    = input[1].getRows(); // get number of rows from the right child
    int tupleSize1  = input[0].getRowSize();
    double totalCost = 0.0;

    // Both cases charge one unit per left-right tuple pair. Weighted I/O is added only when the
    // left table exceeds the buffer; for example, 1000 × 200 rows cost 200000 plus 0.005 per I/O
    // byte.
    if (tuples1*tupleSize1 <= memorySizeInBytes) {
      totalCost += tuples1*tuples2*1.0;
    } else {
      totalCost += tuples1*tuples2*1.0;
      totalCost += getIO() * 0.005;
    }

    return totalCost;
  }

  /**
   * Obtains the I/O, in number of bytes, for this join operator.
   * @return number of bytes of I/O cost
   */
  public double getIO() {
  /*
   * Let tuples1 = n, tuples2 = m.
   * About how many times will the algorithm need to page?
   * 1 + (tuples1 * tupleSize1)/(memorySizeInBytes) times.  This represents
   * the number of times the file containing right (inner) needs to be accessed.
   * The 1 represents the first pass that needs to write to a file the table
   * that did not fit into main memory.
  */

    long tuples1   = input[0].getRows(); // get number of rows from the left child
    long tuples2   = input[1].getRows(); // get number of rows from the right child
    int tupleSize1 = input[0].getRowSize(); // left hand side child
    int tupleSize2 = input[1].getRowSize();

    // Does left (outer) table fit into buffer?
    if (tuples1*tupleSize1 < memorySizeInBytes)
       return 0;

    // With 1000 left rows of 100 bytes and a 50000-byte buffer, this gives 1 + 2 = 3 scans of the
    // right table. With 200 right rows of 50 bytes, that is 3 × 10000 + 100 = 30100 bytes.
    return (( 1 + ((1.0*tuples1 * tupleSize1)/(memorySizeInBytes)) )
                  * (tuples2 * tupleSize2))
               + (1.0*tupleSize1); // to write to file, scanning left relation
  }
}
