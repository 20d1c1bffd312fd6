package pig.query;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;

/**
 * A PigQuery object encapsulates the output of the the {@link PigBuilder} class. It
 * is built from a LQTree by executing the {@link PigBuilder#buildQuery()} function.
 * The PigBuilder class essentially returns a list of PigOperation objects, which
 * is then used to generate the Pig script using functions from this class. 
 *
 */

public class PigQuery {
	
	private ArrayList<PigOperation> statements;
	private String outputPath;
	private Properties connectionProperties = new Properties();
	
	public PigQuery (ArrayList<PigOperation> statements) {
		this.statements = statements;
	}
	
	/**
	 * Sets the connection properties the script runs with. "exectype" is "mapreduce" (the default)
	 * or "local"; every property is also handed to Pig and Hadoop, so "fs.default.name" and
	 * "mapred.job.tracker" name the cluster.
	 * @param connectionProperties The properties of the connection
	 */
	public void setProperties (Properties connectionProperties) {
		this.connectionProperties = connectionProperties;
	}
	
	/**
	 * Creates a Pig server for the connection properties. Hadoop and Pig keep their temporary
	 * files in the folder "pig" of the Java temporary folder.
	 */
	private PigServer createServer () throws Exception {
		Properties properties = new Properties();
		properties.putAll(connectionProperties);
		String tmp = new File(System.getProperty("java.io.tmpdir"), "pig").getPath();
		properties.put("hadoop.tmp.dir", tmp);
		properties.put("pig.temp.dir", tmp);
		// Without this, store fails after the job when it reports the tasks.
		properties.put("pig.stats.notaskreport", "true");
		boolean local = "local".equalsIgnoreCase(connectionProperties.getProperty("exectype"));
		return new PigServer(local ? ExecType.LOCAL : ExecType.MAPREDUCE, properties);
	}
	
	@Override
	public String toString () {
		StringBuilder buffer = new StringBuilder (1000);
		if (statements != null)
			for (PigOperation cur : statements) {
				buffer.append (cur.toString());
				buffer.append ('\n');
			}
		return buffer.toString();
	}
	
	/**
	 * Executes the Pig script associated with this object 
	 * 
	 * @throws SQLException
	 */
	public void execute () throws SQLException {
		System.out.println ("Executing Pig Query script");
		PigServer pigServer;
		try {
			pigServer = createServer();
			Date now = new Date ();
			// A millisecond timestamp names the output directory. Any existing file at that path
			// is deleted first, so store does not fail on it.
			outputPath = "/tmp/pig_" + now.getTime();
			pigServer.deleteFile(outputPath);
			String lastAlias = "";
			StringBuilder buffer = new StringBuilder ();
			for (int i = 0; i < statements.size(); i++) {
				buffer.append (statements.get(i));
				buffer.append ("\n");
				// Because the statements are in dependency order, the last alias is the query
				// result, and only that alias is stored.
				lastAlias = statements.get(i).getAlias();
			}

			pigServer.registerQuery(buffer.toString());
			pigServer.store(lastAlias, outputPath);
			pigServer.shutdown();
		} catch (Exception e) {
			// Every Pig or HDFS failure reaches the caller as an SQLException with the original as
			// its cause.
			throw new SQLException (e);
		}
	}
	
	/**
	 * Used to close the Pig object.
	 * @throws SQLException
	 */
	public void close() throws SQLException {
		PigServer pigServer;
		try {
			pigServer = createServer();
			pigServer.deleteFile(outputPath);
			pigServer.shutdown();
		} catch (Exception e) {
			throw new SQLException (e);
		}
		
	}
	
	public String getOutputPath() {
		return outputPath;
	}
	
}
