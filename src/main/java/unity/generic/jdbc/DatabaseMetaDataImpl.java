/*
 * Implements the JDBC DatabaseMetaData interface for a generic source, answering only the driver's
 * major and minor version numbers; every other interface method throws
 * SQLFeatureNotSupportedException without reading any field. The version numbers come from the
 * Driver passed to the constructor or, when none is passed, from the static version fields of
 * DriverImpl. The constructors only store references, and this class does not change them
 * afterwards, so repeated calls give the same answers unless a subclass reassigns the protected
 * fields. Subclasses extend it by overriding the throwing methods they can answer.
 */
package unity.generic.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

import unity.engine.IServerConnection;

/**
 * Database metadata of a generic source. A subclass names the product and the driver, and may set
 * the catalog name CATALOG; this class reports only the driver version.
 */
public class DatabaseMetaDataImpl implements DatabaseMetaData
{
    /**
     * Static, so a single value is shared by this class, every subclass and every instance in the
     * JVM; a subclass that assigns it changes it for all of them, not just for itself. Starts as
     * null until assigned.
     */
    protected static String CATALOG = null;

    /**
     * Stored as given and protected so subclass overrides can reach the source; nothing in this
     * class calls it, so a null value causes no error here.
     */
    protected IServerConnection serverConnection;
    /**
     * May be null; the two version getters test it on every call and fall back to DriverImpl's
     * static fields when it is null.
     */
    protected Driver driver;

    /**
     * Delegates with a null driver, so instances built this way always report DriverImpl's version
     * numbers.
     */
    public DatabaseMetaDataImpl(Connection connection, IServerConnection serverConnection)
    {
        this(connection, serverConnection, null);
    }

    /**
     * @param driver the driver whose version is reported; if null, the version set in DriverImpl
     */
    public DatabaseMetaDataImpl(Connection connection, IServerConnection serverConnection, Driver driver)
    {
        // Both references are stored without copying or null checks; nothing is fetched from the
        // source at construction time.
        this.serverConnection = serverConnection;
        this.driver = driver;
    }

    /**
     * When driver is null returns DriverImpl._MAJORVERSION; otherwise asks the given Driver on
     * each call, so the value follows that object and is not cached.
     */
    public int getDriverMajorVersion()
    {
        return driver == null ? DriverImpl._MAJORVERSION : driver.getMajorVersion();
    }

    /**
     * Uses the same null test as the major version, so as long as driver is not reassigned between
     * calls both numbers come from the same source and form a consistent pair.
     */
    public int getDriverMinorVersion()
    {
        return driver == null ? DriverImpl._MINORVERSION : driver.getMinorVersion();
    }

    /**
     * From here to the end each method throws SQLFeatureNotSupportedException, a subclass of
     * SQLException, whatever its arguments; callers probing optional capabilities get an exception
     * rather than false, null or zero and must catch it.
     */
    public boolean allProceduresAreCallable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean allTablesAreSelectable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean deletesAreDetected(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The ResultSet lookups for attributes, row identifiers, privileges, columns and keys never
     * touch the server connection; a subclass that can describe the source's schema overrides
     * these to build a ResultSet itself.
     */
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Catalog separator and term throw as well, so clients that build qualified names from
     * metadata need to fall back to their own defaults.
     */
    public String getCatalogSeparator() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getCatalogTerm() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable, String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The database version and product methods throw, unlike the driver version getters above; a
     * subclass that names the product is expected to override these.
     */
    public int getDatabaseMajorVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getDatabaseMinorVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getDatabaseProductName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getDatabaseProductVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getDefaultTransactionIsolation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Throws even though the numeric driver versions are answered, so a client wanting a printable
     * driver description must assemble it from the two int getters.
     */
    public String getDriverName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getExtraNameCharacters() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No identifier quote string is offered; JDBC tools that quote names from metadata must catch
     * the exception and choose a quote character themselves.
     */
    public String getIdentifierQuoteString() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The JDBC version throws too; clients cannot read from here which JDBC level the driver
     * claims.
     */
    public int getJDBCMajorVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getJDBCMinorVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * JDBC lets these limit getters return 0 for no limit or unknown, but here they throw instead,
     * so a caller treating any exception as fatal cannot read the limits.
     */
    public int getMaxBinaryLiteralLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxCatalogNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxCharLiteralLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnsInGroupBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnsInIndex() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnsInOrderBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnsInSelect() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxColumnsInTable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxConnections() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxCursorNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxIndexLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxProcedureNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Row size, statement length and statement count limits follow the same rule: no value, only
     * the exception.
     */
    public int getMaxRowSize() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxSchemaNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxStatementLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxStatements() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxTableNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxTablesInSelect() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getMaxUserNameLength() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The function list getters throw rather than returning an empty list, so a client cannot tell
     * that no extra functions are listed from this class.
     */
    public String getNumericFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getProcedureTerm() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Holdability and SQL state type have no default answer here; both throw.
     */
    public int getResultSetHoldability() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Row id lifetime throws instead of reporting that row ids are unsupported.
     */
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * No keyword list is given; a client formatting SQL gets the exception.
     */
    public String getSQLKeywords() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public int getSQLStateType() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getSchemaTerm() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Both overloads throw, whatever catalog or pattern is passed, including null.
     */
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getSchemas() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Without a search string escape, clients cannot escape pattern characters for the lookup
     * methods above.
     */
    public String getSearchStringEscape() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getStringFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getSystemFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Table types and the table list throw, so browsing tools cannot list the source's tables
     * through this class.
     */
    public ResultSet getTableTypes() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getTimeDateFunctions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Type information throws; clients mapping SQL types cannot get them here.
     */
    public ResultSet getTypeInfo() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * URL and user name are not reported, even though a server connection is held.
     */
    public String getURL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public String getUserName() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The type argument is never examined, so every ResultSet type gives the same exception.
     */
    public boolean insertsAreDetected(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isCatalogAtStart() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean isReadOnly() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean locatorsUpdateCopy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Null arithmetic behaviour is not reported here; callers cannot read it from the metadata.
     */
    public boolean nullPlusNonNullIsNull() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * None of the four null-ordering questions gets an answer, so clients cannot learn from here
     * where nulls sort.
     */
    public boolean nullsAreSortedAtEnd() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean nullsAreSortedAtStart() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean nullsAreSortedHigh() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean nullsAreSortedLow() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * As with the detection methods, the type argument is ignored and every visibility question
     * throws.
     */
    public boolean othersDeletesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean othersInsertsAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean othersUpdatesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean ownDeletesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean ownInsertsAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean ownUpdatesAreVisible(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * None of the six identifier-case questions gets an answer, so a client cannot learn how the
     * source stores unquoted or quoted names.
     */
    public boolean storesLowerCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * None of the three ANSI92 grammar levels is confirmed or denied.
     */
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsANSI92FullSQL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Schema change support is not reported either way.
     */
    public boolean supportsAlterTableWithAddColumn() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Batch update support is not reported; a client that checks before batching gets the
     * exception.
     */
    public boolean supportsBatchUpdates() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The five catalog-usage questions all throw, whatever CATALOG holds.
     */
    public boolean supportsCatalogsInDataManipulation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Column aliasing support is not reported.
     */
    public boolean supportsColumnAliasing() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsConvert() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Both convert overloads throw, whatever pair of type codes is passed.
     */
    public boolean supportsConvert(int fromType, int toType) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsCoreSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Subquery and grammar support are not reported here; clients must learn what queries work by
     * running them.
     */
    public boolean supportsCorrelatedSubqueries() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Transaction capability questions have no answer from this class.
     */
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Outer join support of any kind is not reported.
     */
    public boolean supportsFullOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsGetGeneratedKeys() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Group by support, in all three forms, is not reported.
     */
    public boolean supportsGroupBy() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsGroupByBeyondSelect() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsGroupByUnrelated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsLikeEscapeClause() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsLimitedOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsMinimumSQLGrammar() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Mixed-case identifier support is not reported.
     */
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Result and transaction multiplicity questions all throw.
     */
    public boolean supportsMultipleOpenResults() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsMultipleResultSets() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsMultipleTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsNamedParameters() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsNonNullableColumns() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Cursor and statement survival across commit or rollback is not reported.
     */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOrderByUnrelated() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsOuterJoins() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Positioned delete and update support are not reported.
     */
    public boolean supportsPositionedDelete() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsPositionedUpdate() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The concurrency, holdability and type arguments are ignored; every combination throws.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsResultSetType(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSavepoints() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The five schema-usage questions all throw.
     */
    public boolean supportsSchemasInDataManipulation() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Neither select for update nor statement pooling is reported.
     */
    public boolean supportsSelectForUpdate() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsStatementPooling() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Stored function and procedure support are not reported.
     */
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsStoredProcedures() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Subquery placement support, in all four places, is not reported.
     */
    public boolean supportsSubqueriesInComparisons() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSubqueriesInExists() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSubqueriesInIns() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsTableCorrelationNames() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Any isolation level passed, valid or not, gives the exception.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsTransactions() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Neither UNION nor UNION ALL support is reported.
     */
    public boolean supportsUnion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean supportsUnionAll() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * The type argument is ignored as for the other detection methods.
     */
    public boolean updatesAreDetected(int type) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Local file use is not reported either way.
     */
    public boolean usesLocalFilePerTable() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    public boolean usesLocalFiles() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Throws, so callers must keep their own Connection reference instead of getting it back from
     * the metadata.
     */
    public Connection getConnection() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Throws although getDriverMajorVersion and getDriverMinorVersion answer; build the text from
     * those two ints if needed.
     */
    public String getDriverVersion() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * A subclass that sets CATALOG still gets this exception unless it also overrides getCatalogs.
     */
    public ResultSet getCatalogs() throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Throws instead of returning false, so a generic isWrapperFor check gets an exception for
     * every interface, even DatabaseMetaData itself.
     */
    public boolean isWrapperFor(Class<?> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
    /**
     * Unwrapping to any interface, including this class's own type, gives the exception rather
     * than returning this object.
     */
    public <T> T unwrap(Class<T> iface) throws SQLException { throw new SQLFeatureNotSupportedException(); }
}
