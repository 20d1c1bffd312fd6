package unity.query;

import java.io.Serializable;

import unity.annotation.AnnotatedSourceDatabase;

/**
 * This is just a database reference in the Global Query tree.  Not really
 * all that interesting, it just is used to reference the database we're
 * working with in this particular query.
 */

public class GQDatabaseRef implements Serializable, Comparable<GQDatabaseRef> {

  private static final long serialVersionUID = 1L;
  
  /**
   * This shared reference has no source database, so it equals any other reference whose source
   * database is null.
   */
  public static final GQDatabaseRef UNITYJDBC_DBREF = new GQDatabaseRef(null, "UnityJDBC");

  private AnnotatedSourceDatabase sourceDatabase;
  private String referenceName;
  private boolean useDatabaseName = false;
  
  /** creates a new database ref */
  public GQDatabaseRef(AnnotatedSourceDatabase asd, String refName) {
    sourceDatabase = asd;
    referenceName = refName;
  }//GQDatabaseRef

  /* Returns the name of the database that is referenced */
  public String getName() {
    // Returns the reference name, which plays no part in equality.
    return referenceName;
  }//getName

  /** Returns the source database for this reference, used for lookups */
  public AnnotatedSourceDatabase getDatabase() {
    return sourceDatabase;
  }//getDatabase
  
  /** convert this into a string */
  public String toString() {
    return referenceName;
  }

  /**
   * Equality compares the source database by identity, not the reference name, so two refs with
   * different names for the same database are equal. Instances of different classes are never
   * equal.
   */
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (!(obj instanceof GQDatabaseRef))
      return false;
    if (getClass() != obj.getClass())
      return false;
    final GQDatabaseRef other = (GQDatabaseRef) obj;
    return sourceDatabase == other.sourceDatabase;
  }

  /**
   * Returns 0 for equal refs and otherwise orders refs by their hash codes.
   */
  public int compareTo(GQDatabaseRef gqdbref) {
    if( this.equals(gqdbref) ) {
      return 0;
    }
    return Integer.compare(hashCode(), gqdbref.hashCode());
  }

  public int hashCode() {
    // consistent with equals, which compares the source database by identity
    return System.identityHashCode(sourceDatabase);
  }

  public boolean isUseDatabaseName() {
    return useDatabaseName;
  }

  public void setUseDatabaseName(boolean useDatabaseName) {
    this.useDatabaseName = useDatabaseName;
  }
    
}
