package jib;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

/*
 * jib Java Idle Build
 *
 */

public class Command
{
    /**
     * One makefile entry. Jib fills its settings while reading the file, and run() may be called
     * several times if several commands list it as prior.
     */
    private Jib jib;
    private String name;              // name of command
    private Collection<String> priorCommands; // commands to run before this one
    private Collection<String> fileNames;     // files to process
    private Collection<String> dirNames;      // dirs to scan for files
    private String exec;              // exec
    private Collection<String> exts;          // to unselect file if not in this list
    private String checkExt;          // check if exists to (to check recent compilation)
    private String beginMsg;          // user info when starting this command
    private String endMsg;            // user info when ending this command
    private String errorMsg;          // user info in case of error
    private int maxFileNumber;        // cut into slices if more files than this number
    private boolean verbose;          // prints the whole command line if true
    private boolean commandWithoutFiles; // false once dirs were added to this command

    /**
      * ctor
      */
   public Command( Jib myJib, String myName )
   {
      jib = myJib;
      name = myName;
      priorCommands = new ArrayList<String>();
      // TreeSets keep names sorted and drop duplicates, so a file found both by sameDirs and by a
      // later scan is passed only once.
      fileNames = new TreeSet<String>();
      dirNames = new TreeSet<String>();
      verbose = false;
      commandWithoutFiles = true;
   }

   /**
     * execution of the command
     *
     */
   public void run() throws Exception
   {
      // Prior commands run first and the dirs are scanned after them, so the checks against
      // checkExt see what the prior commands produced.
      System.out.println( ">" + name + "..." );

      if ( beginMsg != null )
         System.out.println( beginMsg );

      // Prior names were checked against already defined commands while loading. Each one runs
      // again every time it is referenced, with this command's verbosity.
      Iterator<String> iterator = getPriorCommands().iterator();
      while ( iterator.hasNext() )
      {
          Command c = jib.getCommand( iterator.next() );
          c.setVerbose( verbose );
          c.run();

      }

      // These dirs are scanned now, at run time; files from sameDirs were scanned earlier, while
      // loading.
      Iterator<String> it = dirNames.iterator();
      while (it.hasNext())
      {
          addFiles( it.next() );
      }

      // No files is not an error. A command with no dirs only groups its prior commands; one with
      // dirs simply has nothing selected, for example when all outputs are up to date. The exec is
      // not run in either case.
      if ( fileNames.isEmpty() )
      {
         if ( commandWithoutFiles )
         {
            if ( endMsg != null )
               System.out.println(endMsg);
         }
         else
         {
            System.out.println( "no files to process, exiting " + name );
         }
         return;
      }

      // Zero, the default, means no limit.
      if ( maxFileNumber != 0 && fileNames.size() > maxFileNumber )
      {
          // This count is only printed; the loop below decides the actual slices. The quotient is
          // rounded up: 12 files and a limit of 5 give slices of 5, 5 and 2.
          int numberOfSlices = ( fileNames.size() + maxFileNumber - 1 ) / maxFileNumber;
          System.out.println( "files number(" + fileNames.size() + ") exceeds maxFileNumber("+maxFileNumber+"), cut into " + numberOfSlices + " slices..." );

          Iterator<String> i = fileNames.iterator();
          Collection<String> oneSlice = new ArrayList<String>();
          int sliceNumber = 0;
          while (i.hasNext())
          {
              sliceNumber++;
              // The same list is reused for every slice, so it must be cleared before refilling.
              oneSlice.clear();

              int fileNumber = 0;
              while (i.hasNext() && fileNumber < maxFileNumber)
              {
                  oneSlice.add( i.next() );
                  fileNumber++;
              }
              System.out.println( ">" + name + "-slice " + sliceNumber + "/" + numberOfSlices + "..." );
              // A failing slice throws, so the later slices do not run.
              runOneSlice( exec, oneSlice );
          }

      }
      else
         runOneSlice( exec, fileNames );

      // These files are done; a later run in the same build takes only what its dirs select then.
      fileNames.clear();

      if ( endMsg != null )
         System.out.println(endMsg);
      else
         System.out.println( name + " terminated" );

   }

   /**
	 * executes
	 */
   private void runOneSlice( String myExec, Collection<String> myFileNames ) throws Exception
   {

       // Integer.MAX_VALUE means no truncation; every name is followed by one space.
       String files = trace( myFileNames, Integer.MAX_VALUE );

      // Only the exec string is rewritten, never the file names; for example "a/b:c" becomes
      // "a\b;c".
      if ( System.getProperty("os.name").toLowerCase().startsWith("win") )
      {
         // if under windows, some compilers may need different path separators
         myExec = myExec.replace(':',';' );
         myExec = myExec.replace('/','\\' );
      }

      String command = myExec + " " + files;

      if ( verbose )
      {
         // but if verbose shall give the whole path to files
         System.out.println(command);
      }
      else
      {
         // if not verbose, shall give only the 3 first and count left
          String lessFiles = trace( myFileNames, 3 );
          System.out.println(  myExec + " " + lessFiles );
      }

      // An exec of exactly "delete" removes the files in this process instead of starting a
      // program.
      if ( myExec.equals("delete") )
      {
         try
         {
            delete( myFileNames );
         }
         catch (Exception oopsEx)
         {
            System.out.println( errorMsg + " " + oopsEx.getMessage() );
            throw oopsEx;
         }
      }
      else
      {
        try
        {
            // The command line is split on whitespace with no quoting, so each file name becomes
            // one argument.
            Process p = Runtime.getRuntime().exec( command );
           // Both outputs are drained on their own threads, started before waitFor, so the child
           // cannot stall on a full pipe.
           StreamGobbler errorGobbler = new StreamGobbler( p.getErrorStream(), "" );
           StreamGobbler outputGobbler = new StreamGobbler( p.getInputStream(), "" );
            
           errorGobbler.start();
           outputGobbler.start();
           int exitVal = p.waitFor();
           // A nonzero exit is printed with errorMsg and rethrown, which stops this command and
           // every later request.
           if ( exitVal != 0 )
               throw new Exception("exit code=" + exitVal);
        }
        catch (Exception oopsEx)
        {
            System.out.println( errorMsg + " " + oopsEx.getMessage() );
            throw oopsEx;
        }
      }
   }

   /**
     * sets the exec path
     */
   public void setExec( String myExec )
   {
      exec = myExec;
   }

   /**
     * adds the set of authorized extensions
     */
   public void setExt( String myExts )
   {
       // Replaces any earlier list. Extensions are separated by spaces and matched as plain name
       // suffixes, so "java" also matches "Xjava".
       exts = new ArrayList<String>();
       StringTokenizer st = new StringTokenizer( myExts, " " );
       while (st.hasMoreTokens())
       {
           exts.add( st.nextToken() );
       }
   }

   /**
     * sets the extension at check exists
     */
   public void setCheckExt( String myExt )
   {
      checkExt = myExt;
   }

   /**
     * sets the max files number
     */
   public void setMaxFileNumber( String myMaxFileNumber ) throws Exception
   {
      // A non-numeric value throws here and is reported by loadJibFile with its line number.
      maxFileNumber = Integer.parseInt( myMaxFileNumber );
   }
   
   /**
     * adds a dir
     */
   public void addDirName( String myDirName )
   {
      dirNames.add( myDirName );
      // From now on an empty file set means nothing to do, not a pure grouping command.
      commandWithoutFiles = false;
   }

   private boolean nameEndInExts(String name)
   {
      Iterator<String> itu = exts.iterator();
      while (itu.hasNext())
      {
          String ext = itu.next();
          if ( name.endsWith(ext) )
              return true;
      }
      return false;

   }
   /**
     * adds the files by scanning the dir
     */
   public void addFiles( String dirName ) throws Exception
   {
       // sets the files as full name
      if ( exts != null && !exts.isEmpty() )
      {
         // Keeps names ending in one of exts and skips names starting with '.'. With checkExt set,
         // a file is kept only if its counterpart in the same dir is missing or older.
         FilenameFilter theFilter = new FilenameFilter()
         {
            public boolean accept(File dir, String name)
            {
               if ( checkExt == null )
               {
                  return ( nameEndInExts(name) && !name.startsWith(".") );
               }
               else
               {
                  if ( !nameEndInExts(name) )
                     return false;
                  
                  // skip hidden files
                   if ( name.startsWith(".") )
                       return false;

                   // get the base
                   String base = name;
                   // The base stops at the first dot, so "A.b.java" is compared with "A" +
                   // checkExt, for example "A.class".
                   int dotIDX = base.indexOf(".");
                   if ( dotIDX != -1 )
                       base = base.substring(0, dotIDX );

                   File f = new File( dir, name );
                   File fExt = new File( dir, base + checkExt );
                   if ( !fExt.exists() )
                       return true;
                     return ( f.lastModified() > fExt.lastModified() );
                  
               }
            }
         };
         // Dir names use dots as separators: "jib.util" becomes "jib/util" on Unix.
         String dName = dirName.replace( '.', File.separatorChar );
         // list returns null when the path is not a readable directory; that dir then adds nothing
         // and raises no error.
         String[] files = new File( dName ).list( theFilter );
         if ( files != null )
         {
            for (int i=0; i<files.length; i++)
               fileNames.add( new File( dName, files[i] ) + "" );
         }
      }
      else
      {
         // ext must be set before any dirs line of the command, because sameDirs scans while the
         // makefile is read.
         throw new Exception("missing ext parameter");
      }

   }

   /**
     * adds all the dirNames of another command
     */
   public void sameDirs( Command command ) throws Exception
   {
      // Copies files, not dir names. The scan happens now, with this command's exts and checkExt,
      // so the other command and its dirs must already be defined above.
      commandWithoutFiles = false;
      Iterator<String> it = command.getDirNames().iterator();
      while (it.hasNext())
      {
          String dirName = it.next();
          addFiles(dirName);   // fileNames updated
      }
   }

   public Collection<String> getDirNames()
   {
       return dirNames;
   }

   /**
	 * sets the Begin Msg
	 */
   public void setBeginMsg( String myBeginMsg )
   {
      beginMsg = myBeginMsg;
   }

   /**
	 * sets the End Msg
	 */
   public void setEndMsg( String myEndMsg )
   {
      endMsg = myEndMsg;
   }

   /**
	 * sets the Error Msg
	 */
   public void setErrorMsg( String myErrorMsg )
   {
      errorMsg = myErrorMsg;
   }

   /**
     * adds a command to run before this one
	 *
	 */
   public void addPriorCommand( String other )
   {
      priorCommands.add( other );
   }

	/**
	 * returns the commands to run before this one
	 *
	 */
   public Collection<String> getPriorCommands()
   {
      return priorCommands;
   }

   /**
	 * verbose is used by runOneSlice
	 *
	 *
	 */
   public void setVerbose( boolean bVerbose )
   {
      verbose = bVerbose;
   }


   /**
     * output data
     */
   public void trace( boolean extra )
   {
      // Without extra, only the name is printed.
      if ( extra )
         System.out.print( "--- " );
      System.out.println( name == null ? "No name" : name );

      if ( extra && ! priorCommands.isEmpty() )
         System.out.println( "  priorCommands (" + priorCommands.size() + "): " + trace( priorCommands, 50 ) );

      if ( extra && exec != null )
         System.out.println( "  exec: " + (exec == null ? "" : exec) );

      if ( extra && ! fileNames.isEmpty() )
         System.out.println( "  fileNames (" + fileNames.size() + "): " + trace( fileNames, 3 ) );

      if ( extra && exts != null )
         System.out.println( "  ext: " + (exts == null ? "" : exts) );

      if ( extra && checkExt != null )
         System.out.println( "  checkExt: " + (checkExt == null ? "" : checkExt) );

      if ( extra && maxFileNumber != 0 )
         System.out.println( "  maxFileNumber: " + maxFileNumber );

      if ( extra && beginMsg != null )
         System.out.println( "  beginMsg: " + (beginMsg == null ? "" : beginMsg) );

      if ( extra && endMsg != null )
         System.out.println( "  endMsg: " + (endMsg == null ? "" : endMsg) );

      if ( extra && errorMsg != null )
         System.out.println( "  errorMsg: " + (errorMsg == null ? "" : errorMsg) );

   }

    private void delete( Collection<String> files ) 
    {
        // Each failure is only printed; the loop continues and nothing is thrown.
        Iterator<String> i = files.iterator();
        while (i.hasNext())
        {
            String name = i.next();
            try
            {
                File f = new File( name );
                boolean b = f.delete();
                if ( !b )
                    System.out.println( "unable to delete " + name );                
            }
            catch (Exception e)
            {
                System.out.println( "warning during delete: " + name );

            }
        }

    }
        
    /**
	 * main
	 */
   public static void main( String args[] )
   {
   }

    /**
      * output data
      */
   private String trace( Collection<String> data, int maxNumber )
   {
      // With maxNumber 3, "a b c d e" gives "a b c ... (2 more)"; exactly three items still end
      // with "... (0 more)".
      String s = "";
      int nb = 0;
      int total = data.size();
      Iterator<String> i = data.iterator();
      while ( i.hasNext() )
      {
         s = s + i.next();
         s = s + " ";
         nb++;
         if ( nb >= maxNumber )
         {
            s = s + ("... (" + (total - nb) + " more)");
            break;
         }
      }
      return s;
   }
}
