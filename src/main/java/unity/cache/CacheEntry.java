/*
 * Holds one cached result: its key, an expiry time in milliseconds that Cache compares with
 * System.currentTimeMillis, the producing command, its Relation and a window of tuples numbered
 * from startTupleNum to lastTupleNum. Both copy constructors share the Tuple objects, query and
 * relation with the source; one copies every tuple, the other only a row range.
 */
package unity.cache;

import java.util.ArrayList;

import unity.annotation.SourceTable;
import unity.engine.Relation;
import unity.engine.Tuple;
import unity.query.GlobalCommand;
import unity.query.GlobalQuery;

public class CacheEntry {
	private String key;
	private long expiryTime;
	private GlobalCommand query;
	private ArrayList<Tuple> tuples;
	private int startTupleNum;
	private int lastTupleNum;
	
	private Relation relation;
	
	/**
	 * Query, relation and tuples stay null and both row numbers 0 until the setters are called.
	 */
	public CacheEntry(String key, long expiryTime){
		this.key = key;
		this.expiryTime = expiryTime;	
	}
	
	/** Copies the appropriate tuples from the entry as described by the firstRow and lastRow into a new
	 * CacheEntry */
	public CacheEntry(CacheEntry entry, int firstRow, int lastRow){
		this.key = entry.key;
		this.expiryTime = entry.expiryTime;
		this.query = entry.query;
		this.relation = entry.relation;
		// firstRow must be at least entry.startTupleNum, since a smaller value makes the first
		// index negative.
		this.tuples = new ArrayList<Tuple>(lastRow - firstRow + 1);
		
		// Row r is at index r - entry.startTupleNum; copying stops early at the end of the source list.
		for (int i = firstRow - entry.startTupleNum; i < entry.tuples.size() && i <= lastRow - entry.startTupleNum; i++){
			this.tuples.add(entry.tuples.get(i));
		}
		this.startTupleNum = firstRow;
		// Example: source start 10 with 5 tuples (rows 10 to 14), firstRow 12, lastRow 20 copies
		// indices 2 to 4, so start is 12 and last is 12 + 3 - 1 = 14. If firstRow lies past the
		// last row, nothing is copied and last becomes firstRow - 1.
		this.lastTupleNum = firstRow + tuples.size() - 1;
	}

	public CacheEntry(CacheEntry entry) {
		this.key = entry.key;
		this.expiryTime = entry.expiryTime;
		this.startTupleNum = entry.startTupleNum;
		this.lastTupleNum = entry.lastTupleNum;
		this.query = entry.query;
		this.relation = entry.relation;
		// The list is new, but the Tuple objects are shared with the source.
		this.tuples = new ArrayList<Tuple>(entry.tuples.size());
		this.tuples.addAll(entry.tuples);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public void setExpiryTime(long expiryTime) {
		this.expiryTime = expiryTime;
	}

	public GlobalCommand getQuery() {
		return query;
	}

	public void setQuery(GlobalCommand query) {
		this.query = query;
	}

	public ArrayList<Tuple> getTuples() {
		return tuples;
	}

	public void setTuples(ArrayList<Tuple> tuples) {
		this.tuples = tuples;
	}

	public String toString(){
		StringBuffer buf = new StringBuffer(1000);
		buf.append("Key: " + key);
		buf.append(" Query: " + query);
		buf.append(" Tuple count: " + tuples.size() + " Start row: " + startTupleNum + " Last row: " + lastTupleNum);
		buf.append(" Tuples: ");
		
		for (int i = 0; i < tuples.size(); i++){
			buf.append(tuples.get(i).toString());
		}
		
		return buf.toString();
	}

	public int getStartTupleNum() {
		return startTupleNum;
	}

	public void setStartTupleNum(int startTupleNum) {
		this.startTupleNum = startTupleNum;
	}

	public int getLastTupleNum() {
		return lastTupleNum;
	}

	public void setLastTupleNum(int lastTupleNum) {
		this.lastTupleNum = lastTupleNum;
	}

	public Relation getRelation() {
		return relation;
	}

	public void setRelation(Relation relation) {
		this.relation = relation;
	}

	/**
	 * False when the command is null or not a GlobalQuery, the same test Cache applies when
	 * purging for invalidated tables.
	 */
	public boolean usesInvalidatedTable(SourceTable table){
		boolean result = false;

		if (query != null) {
			if (query instanceof GlobalQuery){
				GlobalQuery gq = (GlobalQuery) query;
				result = gq.usesTable(table);
			}
		}

		return result;
	}
}
