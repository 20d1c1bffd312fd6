package unity.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * Opens and closes the files the engine reads and writes, such as the temporary files of
 * operators whose data does not fit in memory.
 */
public class FileManager
{
    /**
     * Returns the path of a new file in the temporary directory whose name starts with the prefix
     * and is unique to this call. The file is deleted when the JVM exits.
     */
    public static String createTempFileName(String prefix)
    {
        // Only the name is made; the file appears when opened for output. The random UUID keeps
        // names from colliding.
        File f = new File(System.getProperty("java.io.tmpdir"), prefix + "_" + UUID.randomUUID() + ".tmp");
        // Registers the path, so a file created later is still removed at normal JVM exit.
        f.deleteOnExit();
        return f.getPath();
    }

    public static BufferedOutputStream openOutputFile(String fileName) throws IOException
    {
        return new BufferedOutputStream(new FileOutputStream(fileName));
    }

    public static BufferedInputStream openInputFile(String fileName) throws IOException
    {
        return new BufferedInputStream(new FileInputStream(fileName));
    }

    public static void closeFile(Closeable file) throws IOException
    {
        // Closing a buffered output stream flushes its buffer first.
        file.close();
    }
}
