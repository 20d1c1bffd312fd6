/*
 * Sends one usage report on its own thread: the driver version, the local host address, that
 * interface's hardware address and the given email go as query parameters in an HTTP GET to a
 * fixed stats path, and any exception ends the report silently.
 */
package unity.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

import unity.jdbc.UnityDriver;

public class UsageTracker extends Thread
{
	private String email;
	
	public UsageTracker( String email )
	{
		this.email = email;
	}

    public void run()
    {
       try
       {
    	   String version = UnityDriver.getVersion();
    	   InetAddress thisIp =InetAddress.getLocalHost();
    	  
    	   String ip = thisIp.getHostAddress();
    	   // A null interface or hardware address gives a NullPointerException that the catch
    	   // absorbs.
    	   NetworkInterface network = NetworkInterface.getByInetAddress(thisIp);
    	   byte[] mac = network.getHardwareAddress();
    	   StringBuilder sb = new StringBuilder();
    	   for (int i = 0; i < mac.length; i++) 
    		{
    			// Bytes 0x0A, 0x1B become "0A-1B".
    			sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
    		}
    	   String id = "123456";
    	   String MAC = sb.toString();
    	   String param = "id="+id+"&ip="+ip+"&mac="+MAC+"&version="+version+"&user="+email;
    	   // This constructor percent-encodes illegal query characters, such as spaces in the
    	   // email.
    	   URI uri = new URI( "http", "www.stats-host.example", "/_stats/stat.php",  param, null );
    	   URL url = uri.toURL();
    	   URLConnection urlConn;

			urlConn = url.openConnection();

           urlConn.setDoInput (true);
           urlConn.setUseCaches (false);
           // Fetching the content sends the request; the result is discarded.
           urlConn.getContent();
       }
       catch (Exception e)
       {
       	    // Reporting failures are ignored
       }
       
    }
}
