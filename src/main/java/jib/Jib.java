/*
 * Reads a makefile of named commands and runs the commands named on the command line. The
 * constructor does all the work in order: readArgs handles the options and loads the file through
 * loadJibFile. loadJibFile builds one Command per header line and applies each following setting
 * line to it. processRequests then runs each request, and each Command reaches its prior commands
 * through getCommand. The commands map is the shared state, and every load replaces it. Most
 * errors print a message and end in usage, which exits with status 1.
 */
package jib;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;

/*
 * jib Java Idle Build
 *
 */

public class Jib
{
   public static final String VERSION = "0.9";

   /**
    * Command names taken from the non-option arguments, in the order given; filled at the end of
    * readArgs.
    */
   private String[] requests;
   private String fileName;
   /**
    * Keyed by command name and replaced by a new map at the start of each loadJibFile call.
    */
   private Map<String, Command> commands;
   /**
    * Set only when loadJibFile reads a whole file without error; readArgs checks it to decide
    * whether to load the default file.
    */
   private boolean fileLoaded;
   private boolean verbose;

      /**
        * ctor
        */
   public Jib( String[] args )
   {
      try
      {
         verbose = false;
         readArgs( args );
         // These lines print only after readArgs returns, so a -list or -version run exits before
         // they appear.
         System.out.println( "user.dir=" + System.getProperty("user.dir") );
         System.out.println( "entering with java.class.path=" + System.getProperty("java.class.path") );

         processRequests();
      }
      catch (Exception oopsEx)
      {
         // An error from processRequests was already printed there, so only the stack trace is
         // added, and only with -v; the exception goes no further.
         if ( verbose )
            oopsEx.printStackTrace(System.out);
      }

   }

   /**
	 * returns the command with the given name
	 */
   public Command getCommand( String name )
   {
      // Returns null for a name not in the map; Command.run calls this for each prior command at
      // run time, so a name resolves to whichever command holds it when it runs.
      return commands.get( name );
   }

   /**
	 * process the requested commands
      */
   private void processRequests() throws Exception
   {
      try
      {
         // With no requests, usage exits with status 1, so no command runs.
         if ( requests.length == 0 )
            usage();

         for (int i=0; i<requests.length; i++)
         {
            Command command = commands.get( requests[i] );
            // An unknown name stops the loop: requests before it have already run and those after
            // it never run.
            if ( command == null )
			    throw new Exception("unknown command: " + requests[i]);
                 // Verbose goes to each requested command, and Command.run passes it on to the
                 // prior commands it runs.
                 command.setVerbose( verbose );
                 command.run();
         }
      }
      catch (Exception oopsEx)
      {
         System.out.println( oopsEx.getMessage() );
         throw oopsEx;
      }
   }

	/**
	 * lists the commands
	 *
	 *
	 */
   private void trace( boolean extra )
   {
      System.out.println( "list of commands in " + fileName );

      Iterator<String> i = new TreeSet<String>( commands.keySet() ).iterator();
      while (i.hasNext())
      {
         // proceeds alphabetically
         String name = i.next();
         Command command = commands.get( name );
         // With extra set, each command also prints its settings; otherwise it prints only its
         // name.
         command.trace( extra );
      }
   }

	/**
	 * help
	 *
	 *
	 */
   private void usage()
   {
      System.out.println( "jib [-h][-v][-f jib-file][-list] requests" );
      System.out.println( "  Java Idle Build options:" );
      System.out.println( "  -h        show this help file" );
      System.out.println( "  -version  show version " );
      System.out.println( "  -v        verbose" );
      System.out.println( "  -f        tell jib where the makefile is" );
      System.out.println( "            default is ./makefile.jib" );
      System.out.println( "  -list     list the commands in the jib makefile" );
      System.out.println( "  Jib requests:" );
      System.out.println( "  ...       one or more commands in the jib makefile" );
      // Exits with status 1 even for -h, so nothing after a call to usage runs.
      System.exit(1);
   }

	/**
	 * read the args list
	 *
	 *
	 */
   private void readArgs( String[] args )
   {
      try
      {
         fileLoaded = false;
         // ' ' means nothing pending and 'f' means the next argument is the makefile name; list
         // means list after loading.
         int status = ' ';
         boolean list = false;
         StringBuffer rq = new StringBuffer();

         for (int i=0; i<args.length; i++)
         {
             if ( status == 'f' )
             {
                 status = ' ';
                 // The file loads as soon as its name is seen. A -v placed after -f therefore does
                 // not make loadJibFile print the file name, and a second -f replaces every
                 // command of the first.
                 loadJibFile( args[i] );
             }
             else
                 if ( args[i].equals( "-h" ) )
                     usage();
                 else
                     if ( args[i].equals("-f") )
                         status = 'f';
                     else
                         if ( args[i].equals("-version") )
                         {
                             // Prints the version and exits with status 0 before any file is
                             // needed.
                             System.out.println( "Jib version " + Jib.VERSION + " by Alex Sample" );
                             System.exit(0);
                         }
                         else
                             if ( args[i].equals("-v") )
                                 verbose = true;
                             else
                                 if ( args[i].equals( "-list" ) )
                                     list = true;
                                 else
                                 {
                                     // Any other argument is a request. Requests are joined with
                                     // spaces and split again below, so an argument holding a
                                     // space, such as "build test", yields two requests.
                                     rq.append( args[i] );
                                     rq.append( ' ' );
                                 }
         }

         // load default file if not yet by 'f'

         if ( ! fileLoaded )
         {
             // Reached when no -f was given, or when -f was the last argument so no name followed
             // it.
             loadJibFile( "makefile.jib" );
             if ( ! fileLoaded )
                 throw new Exception( "Jib file not found. Ensure makefile.jib is in the current directory." );
         }

         if ( list )
         {
             // Listing happens after loading and exits with status 0, so requests given together
             // with -list do not run.
             trace( verbose );
             System.exit(0);
         }

         StringTokenizer st = new StringTokenizer( rq + "", " " );
         requests = new String[st.countTokens()];
         int i = 0;
         while (st.hasMoreTokens())
         {
            requests[i++] = st.nextToken();
         }
      }
      catch (Exception oopsEx)
      {
         System.out.println( oopsEx.getMessage() );
         // Any error here, a failed load included, prints its message and then exits through usage
         // with status 1.
         usage();
      }
   }

	/**
	 * read the makefile
	 *
	 *
	 */
   private void loadJibFile( String myFileName ) throws Exception
   {
      if ( verbose ) 
          System.out.println( "jib file is " + myFileName );

      String line = "";
      int nLine = 0;
      // Null until the first header line, so setting lines must follow a header.
      Command command = null; // ref to command being loaded
      BufferedReader input = null;

      // Created before the file is opened, so a failed load leaves an empty map and a second load
      // drops all earlier commands.
      commands = new HashMap<String, Command>();
      try
      {
         fileName = myFileName;
         input = new BufferedReader( new FileReader( fileName ) );

         do
         {
            line = input.readLine();
            if ( line != null )
            {
               nLine++;

               // before trylng anyting else, remove comment from line
               // do not remove if line starts with '#'

               if ( ! line.startsWith( "#" ) && line.indexOf( "#" ) != -1 )
               {
                  // this is a comment after the beginning
                  line = line.substring( 0, line.indexOf( "#" ) );
                  line = line.trim();
               }

               line = line.trim(); // remove blanks at beginning especially
               // Blank lines and lines whose first non-blank character is '#' are skipped. For
               // example, "  # note" is cut at '#' to blanks and then dropped.
               if ( line.length() != 0 && ! line.startsWith( "#" ) )
               {
                  // Values are taken as raw text, and a double quote anywhere in a kept line fails
                  // the whole load.
                  if ( line.indexOf( '"' ) != -1 )
                     throw new Exception( "forbidden character in makefile: " + '"' );

                  if ( line.endsWith( ":" ) )
                  {
                     // The name runs to the first colon, so "compile:" gives "compile". A later
                     // header with the same name replaces the earlier command in the map.
                     String commandName = line.substring( 0, line.indexOf( ":" ) );
                     command = new Command( this, commandName );
                     commands.put( commandName, command );
                  }
                  else
                     if ( line.startsWith( "exec " ) || line.startsWith( "exec=" ) )
                     {
                        // The value is the trimmed text after the first '=': "exec = javac -d
                        // classes" gives "javac -d classes". The same rule holds for every setting
                        // below.
                        command.setExec( line.substring( line.indexOf("=") + 1 ).trim() );
                     }
                     else
                        if ( line.startsWith( "ext " ) || line.startsWith( "ext=" ) )
                        {
                           // Takes a space-separated list such as ".java .jav". It must come
                           // before any dirs line of this command, because sameDirs scans at once
                           // and throws without it.
                           command.setExt( line.substring( line.indexOf("=") + 1 ).trim() );
                        }
                        else
                           if ( line.startsWith( "checkExt " ) || line.startsWith( "checkExt=" ) )
                           {
                              command.setCheckExt( line.substring( line.indexOf("=") + 1 ).trim() );
                           }
                           else
                              if ( line.startsWith( "maxFileNumber " ) || line.startsWith( "maxFileNumber=" ) )
                              {
                                 // A value that is not an integer throws NumberFormatException,
                                 // which is reported below with this line's number.
                                 command.setMaxFileNumber( line.substring( line.indexOf("=") + 1 ).trim() );
                              }
                              else
                                 if ( line.startsWith( "beginMsg " ) || line.startsWith( "beginMsg=" ) )
                                 {
                                    command.setBeginMsg( line.substring( line.indexOf("=") + 1 ).trim() );
                                 }
                                 else
                                    if ( line.startsWith( "endMsg " ) || line.startsWith( "endMsg=" ) )
                                    {
                                       command.setEndMsg( line.substring( line.indexOf("=") + 1 ).trim() );
                                    }
                                    else
                                       if ( line.startsWith( "errorMsg " ) || line.startsWith( "errorMsg=" ) )
                                       {
                                          command.setErrorMsg( line.substring( line.indexOf("=") + 1 ).trim() );
                                       }
                                       else
                                          if ( line.startsWith( "dirs " ) || line.startsWith( "dirs=" ) )
                                          {
                                             // expecting a command name
                                             String commandName = line.substring( line.indexOf("=") + 1 ).trim();
                                             // Scans the named command's directories now, at load
                                             // time, and adds the matching files to this command.
                                             // The named command must be defined earlier in the
                                             // file.
                                             command.sameDirs( commands.get( commandName ) );
                                          }
                                          else
                                          {
                                             // gets here if the line is not a tag
											  // if line contains "." then it is a list of dirs
											  // if not, it is a list of preceding commands

                                             if ( line.indexOf( "." ) != -1 )
                                             {
                                                // A dot marks directories because their names use
                                                // '.' as separator, which addFiles turns into the
                                                // platform separator: "src.jib" scans src/jib.
                                                line = line.trim();
                                                if ( line.startsWith( "." ) )
                                                {
                                                   // Only one leading dot is removed, so ".src" becomes
                                                   // "src".
                                                   line = line.substring( 1 );
                                                }
                                                
                                                // Several directories may share a line, split on
                                                // whitespace; only the first token can lose a
                                                // leading dot.
                                                if ( line.indexOf(" ") != -1 )
                                                {
                                                    // it looks like a list of dirs
                                                    StringTokenizer st = new StringTokenizer( line );
                                                    while ( st.hasMoreTokens() )
                                                    {
                                                        command.addDirName( st.nextToken() );
                                                    }                                                    
                                                }
                                                else
                                                {
                                                    command.addDirName( line );
                                                }
                                             }
                                             else
                                             {
                                                // The whole trimmed line is one name, so each prior
                                                // command needs its own line and must be defined
                                                // earlier in the file.
                                                String otherCommandName = line.trim();
                                                if ( !commands.containsKey( otherCommandName ) )
                                                    throw new Exception( "unknown command: " + otherCommandName );
                                                // Prior commands run in the order of these lines,
                                                // each time this command runs.
                                                command.addPriorCommand( otherCommandName );
                                             }
                                          }

               }
            }
         }
         while ( line != null );
         // Reached only when every line has parsed.
         fileLoaded = true;
      }
      catch ( FileNotFoundException fnf )
      {
         // Thrown from a catch clause, so the general clause below does not wrap it; readArgs
         // prints it and calls usage.
         throw new Exception( "could not find makefile " + fileName );
      }
      catch (Exception oopsEx)
      {
         // An exception with no message, such as a NullPointerException, gets its stack trace
         // printed, since the wrapped message would carry no detail.
         if ( oopsEx.getMessage() == null )
            oopsEx.printStackTrace(System.out);
         // The new message names the file and the number of the failing line, and puts that line's
         // trimmed, comment-stripped text on the next line.
         throw new Exception( "error at " + myFileName + ":" + nLine + " " + oopsEx.getMessage() + '\n' + line + " " );
      }
      finally
      {
         // Closed whether the file was parsed or not.
         if ( input != null )
            input.close();
      }
   }

	/**
	 * main
	 *
	 *
	 */
   public static final void main( String args[] )
   {
      // All the work happens inside the constructor, and the object is not kept.
      new Jib( args );
   }
}
