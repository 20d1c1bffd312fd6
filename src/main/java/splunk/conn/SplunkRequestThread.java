/*
 * Finds the columns of one Splunk table by sampling its records, and registers the table in the
 * given database. The record call fills an empty Relation with the attributes it finds. Each
 * attribute becomes a SourceField, ordered by position. Hidden VARCHAR columns marked output=false
 * are then added: search for DynamicSearch, and earliest and latest unless already present. An
 * empty search or any exception leaves the database unchanged.
 */
package splunk.conn;

import java.sql.Types;
import java.util.HashMap;

import splunk.query.SplunkQuery;

import unity.annotation.AnnotatedSourceField;
import unity.annotation.AnnotatedSourceTable;
import unity.annotation.SourceDatabase;
import unity.annotation.SourceField;
import unity.annotation.SourceTable;
import unity.engine.Attribute;
import unity.engine.Relation;
import unity.jdbc.UnityDriver;
import unity.util.StringFunc;

public class SplunkRequestThread extends Thread {

	private HashMap<String, SourceField> fields;
	private String tableName;
	private SourceDatabase database;
	private ServerConnection conn;
	/**
	 * Chooses between getRecordsCSV and getRecordsExport for the sample download.
	 */
	private boolean usecsv;
	
	
	public SplunkRequestThread(SourceDatabase database, String tableName, ServerConnection conn, boolean usecsv) {
		this.tableName = tableName;
		this.database = database;
		this.conn = conn;
		this.usecsv = usecsv;
	}	
	
	@Override
	public void run() {
		try {
			if(UnityDriver.DEBUG){
				System.out.println("Extracting: " + tableName);
			}
			SourceTable table = new AnnotatedSourceTable(null, null, tableName, null, fields, null);

		    table.setSourceFields(fields);
		
		    // Starts empty; the record call below fills in its attributes as a side effect, and
		    // only those attributes are read back.
		    Relation relation = new Relation();
		
		       
		    HashMap<String, Object> parameters = new HashMap<String, Object>();
		    // The sample is capped at 1000 events, both in the search itself and in the count
		    // parameter.
		    parameters.put("search", "search * | head 1000");
		    parameters.put("count", "1000");
		    SplunkQuery query = new SplunkQuery(tableName);
		    query.setParameters(parameters);
		    //retrieving the records fills relation and returns data BUT we don't need the data
		    //For the fastest download of the schema, we just look at the first 1000 records of data
		    if (usecsv) {
		    	conn.getRecordsCSV("", tableName, parameters, relation, null, query);
		    }
		    else {
		    	conn.getRecordsExport("", tableName, parameters, relation, null, query);
		    }
		    // Indicates that the search returned no results
		    if (relation.getAttribute(0).getName().equals("No_Search_Results_Returned"))
		    {
		    	 //Empty, do not create an entry in schema
		    } else {
			    // Reached only when the first attribute is not the No_Search_Results_Returned
			    // marker. With that marker no table is added.
			    HashMap<String, SourceField> fields = new HashMap<String, SourceField>();
			    // i is declared outside the loop so the extra columns continue its numbering. With
			    // 5 attributes the ordinals run 1 to 5, i ends at 5, and ++i gives search 6,
			    // earliest 7 and latest 8; without DynamicSearch, earliest gets 6.
			    int i;
			    for(i =0 ; i<relation.getNumAttributes(); i++){
			    	Attribute attribute = relation.getAttribute(i);
			    	SourceField sourceField = new AnnotatedSourceField();
			    	// The map key is built by idHashKey from this delimited name, not from the raw
			    	// attribute name.
			    	String fieldName = StringFunc.delimitName(attribute.getName());
			
			    	sourceField.setColumnName(fieldName);
			    	sourceField.setDataType(relation.getAttributeType(i));
			    	sourceField.setDataTypeName(Attribute.getTypeName(sourceField.getDataType()));
			    	sourceField.setTableName(tableName);
			    	sourceField.setOrdinalPosition(i+1);
			    	// Every column gets the same size limit of 10000000, applied according to its
			    	// type.
			    	SourceField.setSizeByType(sourceField, 10000000);
			    		
			    	fields.put(StringFunc.idHashKey(new String[]{fieldName}), sourceField);
			    }
			    // DynamicSearch also gets a search column, marked output=false.
			    if (tableName.equalsIgnoreCase("DynamicSearch")) {
			    	SourceField sourceField = new AnnotatedSourceField();
			    	String fieldName = "search";
			    	
			    	sourceField.setColumnName(fieldName);
			    	sourceField.setDataType(Types.VARCHAR);
			    	sourceField.setDataTypeName(Attribute.getTypeName(sourceField.getDataType()));
			    	sourceField.setTableName(tableName);
			    	sourceField.setOrdinalPosition(++i);
			    	sourceField.setProperty("output", "false");
			    	SourceField.setSizeByType(sourceField, 10000000);
			    	
			    	fields.put(StringFunc.idHashKey(new String[]{fieldName}), sourceField);
			    	
			    }
			    // earliest and latest are added only when the sample did not already produce a key
			    // with that exact string.
			    if (!fields.containsKey("earliest")) {
			    	SourceField sourceField = new AnnotatedSourceField();
			    	String fieldName = "earliest";
			    	
			    	sourceField.setColumnName(fieldName);
			    	sourceField.setDataType(Types.VARCHAR);
			    	sourceField.setDataTypeName(Attribute.getTypeName(sourceField.getDataType()));
			    	sourceField.setTableName(tableName);
			    	sourceField.setProperty("output", "false");
			    	sourceField.setOrdinalPosition(++i);
			    	SourceField.setSizeByType(sourceField, 10000000);
			    	fields.put(StringFunc.idHashKey(new String[]{fieldName}), sourceField);
			    }
			    if (!fields.containsKey("latest")) {
			    	SourceField sourceField = new AnnotatedSourceField();
			    	String fieldName = "latest";
			    	
			    	sourceField.setColumnName(fieldName);
			    	sourceField.setDataType(Types.VARCHAR);
			    	sourceField.setDataTypeName(Attribute.getTypeName(sourceField.getDataType()));
			    	sourceField.setTableName(tableName);
			    	sourceField.setProperty("output", "false");
			    	sourceField.setOrdinalPosition(++i);
			    	SourceField.setSizeByType(sourceField, 10000000);
			    	fields.put(StringFunc.idHashKey(new String[]{fieldName}), sourceField);
			    }
			    // The table joins the database only after all its fields are set.
			    table.setSourceFields(fields);
			    table.setParentDatabase(database);
			    database.addTable(table);
			}

			if(UnityDriver.DEBUG){
				System.out.println("Done extract: " + tableName);
			}
		} catch (Exception e) {
			// A failure only prints a warning; the table is skipped and the thread ends normally.
			System.out.println("WARNING. Unable to retrieve schema information for " + tableName + " Exception: " + e);			
		}	
	}
}
