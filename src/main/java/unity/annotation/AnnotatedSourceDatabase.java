package unity.annotation;

/**
 * A member database as the global schema holds it: the databases read from the sources and
 * schema files, the "unity" database holding views, and the stand-ins the parser builds.
 */
public class AnnotatedSourceDatabase extends SourceDatabase {

    /**
     * An empty database, filled by importXML.
     */
    public AnnotatedSourceDatabase() {
    }

    /**
     * @param systemDatabaseName the name the database product itself gives the database
     * @param delimitChar the character the database delimits identifiers with
     */
    public AnnotatedSourceDatabase(String databaseName, String systemDatabaseName, String databaseProductName,
            String databaseProductVersion, String url, String javaDriverClassName, char delimitChar) {
        // Adds no state of its own; GlobalSchema.getDB casts the databases it holds to this class.
        super(databaseName, systemDatabaseName, databaseProductName, databaseProductVersion, url,
                javaDriverClassName, delimitChar);
    }
}
