/*
 * Turns the events of a Splunk export search into tuples of the given relation. init skips preview
 * result sets and buffers up to 10000 events. When the relation has no fields, init builds its
 * columns from the names seen in that sample, then converts the buffered events to tuples. next
 * first returns the buffered rows. If the sample did not reach the end of the stream, next then
 * reads further events one at a time straight into the caller's tuple. getNextEvent serves both,
 * and init must run before next.
 */
package unity.operators;

import com.splunk.Event;
import com.splunk.MultiResultsReaderJson;
import com.splunk.SearchResults;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeSet;

import splunk.conn.ServerConnection;

import unity.engine.Attribute;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.engine.TypeValue;
import unity.jdbc.UnityDriver;

/**
 * Reads the events of a Splunk export search result as rows.
 */
public class SplunkScan extends Operator
{
   private static final long serialVersionUID = 1L;

   /**
    * Tuples built from the sampled events, returned first by next.
    */
   protected ArrayList<Tuple> rows;                // rows read
   protected int pos;                              // position
   protected Relation relation;                    // Result relation
   private MultiResultsReaderJson multiResultsReader;
   /**
    * True when the relation has no usable attributes, so columns must come from the event fields.
    */
   private boolean noFieldList;
   private Iterator<SearchResults> iterator;
   /**
    * Events of the current non-preview result set; null until one is found.
    */
   private Iterator<Event> eventIterator;
   /**
    * Set when no non-preview result set remains to read.
    */
   private boolean isComplete;
   /**
    * True when the sample ended before 10000 events, meaning every event is already buffered in
    * rows.
    */
   private boolean sampledAll;
   /**
    * One TypeValue reused for every tuple conversion.
    */
   private TypeValue tv = new TypeValue();

   public SplunkScan(final MultiResultsReaderJson multiResultsReader, final Relation r)
   {
      this.multiResultsReader = multiResultsReader;
      relation = r;
      noFieldList = relation.getNumAttributes() == 0 ||
                    relation.getAttribute(0) == null;
      this.setOutputRelation(r);
   }

   /**
    * @see unity.operators.Operator#init()
    */
   public void init() throws SQLException
   {
      int i;
      SearchResults searchResults;
      pos = 0;
      isComplete = false;
      rows = new ArrayList<Tuple>(1);

      // Finds the first result set that is not a preview; preview sets are skipped.
      iterator = multiResultsReader.iterator();
      while (iterator.hasNext()) {
         searchResults = iterator.next();
         if (!searchResults.isPreview()) {
            // Rows did not come back as a preview, so go to it.
            eventIterator = searchResults.iterator();
            break;
         }
         if (UnityDriver.DEBUG)
            UnityDriver.debug("Skipping preview search result.");
      }
      // With no non-preview set there is nothing to read, so nothing is buffered and next returns
      // false.
      if (eventIterator == null)
         isComplete = true;

      Attribute[] attr = null;
      int numAttr = 0;

      i = 0;
      if (!isComplete) {
         final int numSample = 10000;
         final ArrayList<Event> events = new ArrayList<Event>(numSample);
         Event event;

         if (noFieldList) {
            // A TreeSet keeps the union of field names unique and sorted, so columns come out in
            // name order; a field that first appears after the sample gets no column.
            final TreeSet<String> flds = new TreeSet<String>();
            for (i = 0; i < numSample; i++) {
               event = getNextEvent();
               if (event == null)
                  break;
               events.add(event);
               flds.addAll(event.keySet());
            }
            // build the relation from the field names seen in the sample
            Relation.createRelationNoTypes(relation, flds);
         }
         else {
            for (i = 0; i < numSample; i++) {
               event = getNextEvent();
               if (event == null)
                  break;
               events.add(event);
            }
         }

         // Reading stops with i below numSample only when the events ran out. With 25 events i is
         // 25, so sampledAll is true. With exactly 10000 events it stays false, and the next read
         // in next finds null.
         sampledAll = (i < numSample);

         attr = relation.getAttributes();
         numAttr = relation.getNumAttributes();
         // An event set with no fields still gets a single placeholder VARCHAR column.
         if (numAttr == 0) {
            attr = new Attribute[1];
            attr[0] = new Attribute("No_Search_Results_Returned", Types.VARCHAR, 100);
            relation.setAttributes(attr);
         }

         rows = new ArrayList<Tuple>(events.size());
         for (i = 0; i < events.size(); i++) {
            event = events.get(i);
            rows.add(ServerConnection.buildTuple(relation, attr, numAttr, event, tv));
         }
      }

      // Runs whether or not events were read.
      Relation.verifyAttributeTypes(relation, 10000000);

      // Repeats the placeholder for the case where no result set was found, since the earlier
      // check runs only after sampling.
      numAttr = relation.getNumAttributes();
      if (numAttr == 0) {
         attr = new Attribute[1];
         attr[0] = new Attribute("No_Search_Results_Returned", Types.VARCHAR, 100);
         relation.setAttributes(attr);         
      }
   }

   /**
    * Returns the next event, moving through later result sets as each one empties and skipping
    * previews. It returns null and sets isComplete when none remain. Callers reach it only while
    * isComplete is false, so eventIterator is not null on entry.
    */
   private Event getNextEvent()
   {
      SearchResults searchResults;
      while (!eventIterator.hasNext()) {
         // Stays null if no later non-preview set is found, which marks the scan complete.
         eventIterator = null;
         while (iterator.hasNext()) {
            searchResults = iterator.next();
            if (searchResults.isPreview()) {
               if (UnityDriver.DEBUG)
                  UnityDriver.debug("Skipping preview search result.");
               continue;
            }
            eventIterator = searchResults.iterator();
            if (eventIterator != null)
               break;
         }
         if (eventIterator == null)
            isComplete = true;
         if (isComplete)
            return null;
      }
      return eventIterator.next();
   }

   /**
    * @see unity.operators.Operator#next(unity.engine.Tuple)
    */
   public boolean next(Tuple t) throws SQLException
   {
      if (pos < rows.size()) {
         t.setValues(rows.get(pos).getValues());
         pos++;
         incrementRowsOut();
         return true;
      }

      // Past the buffer, more events exist only if the stream was neither finished nor fully
      // sampled.
      if (isComplete || sampledAll)
         return false;

      final Event event = getNextEvent();
      if (event == null)
         return false;

      final Attribute[] attr = relation.getAttributes();
      Object[] vals = t.getValues();
      // Reuses the caller's value array when it is large enough, and otherwise gives the tuple a
      // new one sized to the attributes.
      if (vals == null || vals.length < attr.length) {
         vals = new Object[attr.length];
         t.setValues(vals);
      }

      // Fills t in place from the event instead of building a new tuple.
      ServerConnection.buildTuple(t, attr, attr.length, event, tv);
      incrementRowsOut();
      return true;
   }

   /**
    * @see unity.operators.Operator#close()
    */
   public void close() throws SQLException
   {
      try {
         multiResultsReader.close();
      }
      catch (IOException e) {
         // Reports a failure to close the reader as an SQLException.
         throw new SQLException(e);
      }
   }

   /**
    * @see unity.operators.Operator#toString()
    */
   public String toString()
   {
      final StringBuilder sb = new StringBuilder(250);
      sb.append("SPLUNK EXPORT SCAN: ");
      return sb.toString();
   }

   /**
    * @see unity.operators.Operator#getName()
    */
   public String getName()
   {
      return "SPLUNK EXPORT SCAN";
   }

   /**
    * @see unity.operators.Operator#getDescription()
    */
   public String getDescription()
   {
      return "SPLUNK EXPORT SCAN";
   }

}
