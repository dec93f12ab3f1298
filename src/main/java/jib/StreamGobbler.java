/*
 * Copies one stream of a child process to standard output line by line on its own thread, so the
 * process can keep writing without filling its pipe.
 */
package jib;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/*
 * jib Java Idle Build
 *
 * handle processes
 *
 */

public class StreamGobbler extends Thread
{
    InputStream stream;
    String type;

    StreamGobbler( InputStream is, String type )
    {
        this.stream = is;
        this.type = type;
    }

    public void run()
    {
        try
        {
            InputStreamReader isr = new InputStreamReader( stream );
            BufferedReader br = new BufferedReader( isr );
            String line=null;

            while ( (line = br.readLine()) != null )
            {
                // A non-empty type is put before each line with a space; an empty type prints
                // lines unchanged.
                if ( type != null && type.length() != 0 )
                    line = type + " " + line;

                System.out.println( line );

            }
        } catch (IOException ioe)
        {
            ioe.printStackTrace();
          }
    }
}
