package unity.operators;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.SQLException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

import unity.engine.Relation;
import unity.engine.Tuple;
import unity.util.Convert;

public class HadoopScan extends Operator
{
  //Implement serializable interface
  private static final long serialVersionUID = 1L;

  //Hadoop variables
  private FileSystem fileSystem;

  //Path of file in HDFS to scan
  private String path;

  //Internal data
  private boolean dataComplete;
  private BufferedReader br;

  //Files to parse through
  private FileStatus[] files;
  private int fileLoc;

  //Constructor
  public HadoopScan(String path, Relation outputRelation)
  {
    this.path = path;
    setOutputRelation(outputRelation);
  }

  //Initialize pipeline
  public void init() throws SQLException
  {
    // Resetting the position and completion flag lets init start the scan again from the first
    // listed file.
    fileLoc = 0;
    dataComplete = false;

    //Open file system
    try {
      fileSystem = FileSystem.get(new Configuration());
      files = fileSystem.listStatus(new Path(path));
      getNextFile();
    }
    catch (Exception e) {
      throw new SQLException(e);
    }
  }

  //Get next tuple from operator
  public boolean next(Tuple t) throws SQLException
  {
    try {
      return readRow(t);
    }
    catch (Exception e) {
      throw new SQLException(e);
    }
  }

  //Close operator pipeline
  public void close() throws SQLException
  {
    try {
      if (br != null)
        br.close();
    }
    catch (IOException e) {
      throw new SQLException(e);
    }
  }

  public String toString()
  {
    return "HDFS SCAN: (Path=" + path + ")";
  }

  //Get operator name
  public String getName()
  {
    return "HDFS SCAN";
  }

  //Get operator description
  public String getDescription()
  {
    return "";
  }

  //Get the next file in the directory, skipping directories and _SUCCESS markers
  private void getNextFile() throws IOException
  {
    if (br != null)
      br.close();
    br = null;

    while (files != null && fileLoc < files.length) {
      FileStatus s = files[fileLoc];
      fileLoc++;

      // Subdirectories are not descended into, and any path containing "_SUCCESS" anywhere is
      // skipped, not just the job marker file itself.
      if (s.isDir() || s.getPath().toString().contains("_SUCCESS"))
        continue;

      FSDataInputStream fsdis = fileSystem.open(s.getPath());
      br = new BufferedReader(new InputStreamReader(fsdis));

      break;
    }

    // With no readable file left, the scan is marked complete so readRow returns false without
    // touching the null reader.
    if (br == null)
      dataComplete = true;
  }

  //Read information from row of file
  private boolean readRow(Tuple t) throws Exception
  {
    String curr;

    while (!dataComplete) {
      //Get current row in string form

      curr = br.readLine();
      System.out.println(curr);

      if (curr == null) {
        // At end of file, move on to the next one; the loop continues, so empty files produce no
        // rows.
        getNextFile();
        dataComplete = (br == null);
        continue;
      }

      //Get fields within row (separated by tab, as Pig stores them, or else by "|")
      String[] tokens = curr.split(curr.indexOf('\t') >= 0 ? "\t" : "\\|", -1);

      //Insert into tuple
      Object[] values = new Object[outputRelation.getNumAttributes()];
      // An empty field is NULL; a row with fewer fields than attributes makes tokens[i] throw,
      // which next reports as an SQLException.
      for (int i = 0; i < outputRelation.getNumAttributes(); i++) {
        values[i] = Convert.convertStringToObject(
            tokens[i].isEmpty() ? null : tokens[i], outputRelation.getAttributeType(i),
            "yyyy-MM-dd", "HH:mm:ss", "yyyy-MM-dd HH:mm:ss");
      }

      t.setValues(values);
      return true;
    }
    return false;
  }
}
