/*
 * Keeps cached results as CacheEntry objects in a concurrent map keyed by string, and purges them
 * on one daemon thread that runs every 100 ms from construction until close. Callers add, get and
 * remove entries directly. addInvalidTable only queues a table; the next purge drops expired
 * entries and those whose GlobalQuery uses a queued table.
 */
package unity.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import unity.annotation.SourceTable;
import unity.query.GlobalQuery;

public class Cache {
	private int size;
	private ConcurrentHashMap<String,CacheEntry> entries;
	// Invalidated tables are tables whose cache entries are now invalid and
	// should be deleted.  The invalidated tables is checked and cleared by the
	// Cache thread around every 100ms
	private CopyOnWriteArrayList<SourceTable> invalidatedTables;
	
	private ScheduledExecutorService ses = null;

	/**
	 * When the map is empty the pass does nothing at all, so queued tables stay queued until an
	 * entry exists.
	 */
	private Runnable cacheUpdater = new Runnable(){
		public void run(){
			if(entries != null && entries.size() != 0) {

				long curTime = System.currentTimeMillis();

				Iterator<Map.Entry<String,CacheEntry>> it = entries.entrySet().iterator();

				// Snapshot of the queue, so tables queued during this pass survive the later
				// removeAll and are handled next pass.
				ArrayList<SourceTable> tables = new ArrayList<SourceTable>(invalidatedTables);
				boolean filterByTables = tables.size() > 0;

				while (it.hasNext()) {
					CacheEntry entry = it.next().getValue();

					// Delete expired entries
					if (entry.getExpiryTime() < curTime){
						it.remove();

						System.out.println("Entry expired (unity): " + entry.getKey() + " Time: " + entry.getExpiryTime());

						continue;
					}

					if (filterByTables){
						Object obj = entry.getQuery();

						if ((obj != null) && (obj instanceof GlobalQuery)){
							GlobalQuery gq = (GlobalQuery)obj;

							for (SourceTable t : tables){
								if (gq.usesTable(t)){
									it.remove();
									break;
								}
							}
						}

					}
				}

				if (filterByTables)
					invalidatedTables.removeAll(tables);
			}
      	}
	};

	public Cache(){
		entries = new ConcurrentHashMap<String, CacheEntry>();
		invalidatedTables = new CopyOnWriteArrayList<SourceTable>();

		// Make the daemon thread that gets rid of old cache entries.
		ses = Executors.newScheduledThreadPool(1, new DaemonFactory());
		ses.scheduleAtFixedRate(cacheUpdater, 0, 100, TimeUnit.MILLISECONDS);
	}

	class DaemonFactory
    implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			// Daemon, so the purge thread cannot keep the JVM alive if close is never called.
			t.setDaemon(true);
			return t;
		}
	}

	public int size(){
		return entries.size();
	}

	public void clear() {
		entries.clear();
	}

	public void remove(String key){
		entries.remove(key);
	}

	public void add(CacheEntry entry){
		entries.put(entry.getKey(), entry);
	}

	public CacheEntry get(String key){
		return entries.get(key);
	}

	public void close(){
		clear();
		// Stops future passes, so entries added after close never expire automatically.
		ses.shutdown();
	}

	public void addInvalidTable(SourceTable t) {
		if (t == null)
			return;

		invalidatedTables.addIfAbsent(t);
	}
}
