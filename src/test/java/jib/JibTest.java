/*
 * Runs the jib build tool end to end, as a separate Java process started in a fresh temporary
 * folder, and checks what it prints, its exit status and the files it leaves behind. Each test
 * writes a makefile and sources with write or sources, then calls run one or more times. After
 * each call it checks the returned text and the exitCode field, which holds only the status of the
 * latest run. The child process inherits this test's view of where the Jib classes live, so it
 * runs the same compiled tool.
 */
package jib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/*
 * jib Java Idle Build
 *
 * runs jib as its users do, in a temporary folder
 *
 */

public class JibTest
{
   /**
    * The usage line jib prints for -h and after makefile errors; tests look for it as a substring
    * of the output, not as the whole output.
    */
   private static final String USAGE = "jib [-h][-v][-f jib-file][-list] requests";

   // Classes are written beside the sources, so checkExt and clean find them.
   private static final String COMPILE = "compile:\nexec = javac\next = java\ncheckExt = .class\nsrc.app\n";

   /**
    * JUnit gives each test a new empty root and removes it afterwards, so makefiles, sources and
    * class files never carry over between tests.
    */
   @Rule
   public TemporaryFolder folder = new TemporaryFolder();

   /**
    * Set by run from the child's waitFor result, so it is only meaningful after run returns and is
    * overwritten by the next call.
    */
   private int exitCode;

   /**
    * writes a file in the temporary folder
    */
   private File write( String myName, String myText ) throws Exception
   {
      File file = new File( folder.getRoot(), myName );
      // Creates missing parent folders such as src/app, so nested names work; the parent is never
      // null because the file is always under the root.
      file.getParentFile().mkdirs();
      Files.write( file.toPath(), myText.getBytes( "UTF-8" ) );
      return file;
   }

   /**
    * writes the classes A, B, ... in src/app
    */
   private void sources( int myNumber ) throws Exception
   {
      // Names come from 'A' + i, so sources(4) writes A.java to D.java, each holding an empty
      // class of that name.
      for (int i=0; i<myNumber; i++)
         write( "src/app/" + (char)('A' + i) + ".java", "class " + (char)('A' + i) + " {}\n" );
   }

   /**
    * starts jib in the temporary folder and returns what it printed
    */
   private String run( String... myArgs ) throws Exception
   {
      // Finds the folder or jar that holds the compiled Jib class and uses it as the child's
      // classpath.
      String classes = new File( Jib.class.getProtectionDomain().getCodeSource().getLocation().toURI() ).getPath();
      List<String> command = new ArrayList<String>( Arrays.asList(
         System.getProperty( "java.home" ) + "/bin/java", "-cp", classes, "jib.Jib" ) );
      command.addAll( Arrays.asList( myArgs ) );
      // The working directory makes makefile.jib and the relative source paths resolve inside the
      // temporary folder, and merging stderr into stdout puts jib's error messages into the
      // returned text.
      Process p = new ProcessBuilder( command ).directory( folder.getRoot() ).redirectErrorStream( true ).start();
      // Reads the output to its end before waitFor, so the child cannot block on a full pipe while
      // the test waits for it to exit.
      String out = new String( p.getInputStream().readAllBytes(), "UTF-8" );
      exitCode = p.waitFor();
      return out;
   }

   private boolean exists( String myName )
   {
      return new File( folder.getRoot(), myName ).exists();
   }

   @Test
   public void helpPrintsUsageAndExitsWithOne() throws Exception
   {
      String out = run( "-h" );
      assertTrue( out, out.contains( USAGE ) );
      assertTrue( out, out.contains( "-list     list the commands in the jib makefile" ) );
      // Asking for help ends with status 1, the same status the makefile errors below give.
      assertEquals( 1, exitCode );
   }

   @Test
   public void versionPrintsVersion() throws Exception
   {
      assertEquals( "Jib version 0.9 by Alex Sample", run( "-version" ).trim() );
      assertEquals( 0, exitCode );
   }

   @Test
   public void listPrintsSortedCommandsAndDetailsWhenVerbose() throws Exception
   {
      write( "makefile.jib", COMPILE + "all:\ncompile\n" );
      String out = run( "-list" );
      // Commands are listed sorted by name: all comes before compile although compile is defined
      // first.
      assertTrue( out, out.contains( "list of commands in makefile.jib\nall\ncompile\n" ) );
      assertEquals( 0, exitCode );

      out = run( "-v", "-list" );
      assertTrue( out, out.contains( "--- all\n  priorCommands (1): compile" ) );
      assertTrue( out, out.contains( "--- compile\n  exec: javac\n  ext: [java]\n  checkExt: .class" ) );

      // -list before -f still lists the named file
      write( "other.jib", "zeta:\n" );
      out = run( "-list", "-f", "other.jib" );
      assertTrue( out, out.contains( "list of commands in other.jib\nzeta\n" ) );
      assertEquals( 0, exitCode );
   }

   @Test
   public void requestRunsPriorCommandAndCompilesAllFiles() throws Exception
   {
      sources( 4 );
      write( "makefile.jib", "compile:\nexec = javac -d classes\next = java\nsrc.app\n"
         + "beginMsg = compiling\nendMsg = compiled\n\nall:\ncompile\n" );
      String out = run( "all" );
      // Without -v only the first three files are printed, with the rest counted: four sources
      // give "... (1 more)".
      assertTrue( out, out.contains( ">all...\n>compile...\ncompiling\n"
         + "javac -d classes src/app/A.java src/app/B.java src/app/C.java ... (1 more)\ncompiled\n" ) );
      for (char c = 'A'; c <= 'D'; c++)
         assertTrue( exists( "classes/" + c + ".class" ) );

      out = run( "-v", "all" );
      // With -v the whole command line is printed, each file followed by a space, hence the
      // trailing space before the newline.
      assertTrue( out, out.contains( "javac -d classes src/app/A.java src/app/B.java src/app/C.java src/app/D.java \n" ) );
      assertEquals( 0, exitCode );
   }

   @Test
   public void upToDateFilesAreSkipped() throws Exception
   {
      sources( 3 );
      write( "makefile.jib", COMPILE );
      run( "compile" );
      assertTrue( exists( "src/app/C.class" ) );

      String out = run( "compile" );
      assertTrue( out, out.contains( "no files to process, exiting compile" ) );
      assertFalse( out, out.contains( "javac" ) );

      File b = new File( folder.getRoot(), "src/app/B.java" );
      // Moves B.java ten seconds past its class file, so B is the only stale source and the only
      // file passed to javac.
      b.setLastModified( new File( folder.getRoot(), "src/app/B.class" ).lastModified() + 10000 );
      out = run( "-v", "compile" );
      assertTrue( out, out.contains( "\njavac src/app/B.java \n" ) );
   }

   @Test
   public void manyFilesAreCutIntoSlices() throws Exception
   {
      sources( 10 );
      write( "makefile.jib", "compile:\nexec = javac -d classes\next = java\nmaxFileNumber = 5\nsrc.app\n" );
      String out = run( "compile" );
      // Ten files with maxFileNumber 5 give two slices of five, and no third slice is started; all
      // ten classes still reach the classes folder.
      assertTrue( out, out.contains( "files number(10) exceeds maxFileNumber(5), cut into 2 slices..." ) );
      assertTrue( out, out.contains( ">compile-slice 1/2..." ) );
      assertTrue( out, out.contains( ">compile-slice 2/2..." ) );
      assertFalse( out, out.contains( ">compile-slice 3" ) );
      assertEquals( 10, new File( folder.getRoot(), "classes" ).list().length );
   }

   @Test
   public void deleteRemovesFilesInOtherCommandsDirs() throws Exception
   {
      sources( 2 );
      // dirs = compile makes clean search the folders of the compile command, and ext = .class
      // limits deletion to class files, so the sources stay.
      write( "makefile.jib", COMPILE + "clean:\nexec = delete\next = .class\ndirs = compile\n" );
      run( "compile" );
      assertTrue( exists( "src/app/A.class" ) );

      String out = run( "clean" );
      assertTrue( out, out.contains( "delete src/app/A.class src/app/B.class" ) );
      assertFalse( exists( "src/app/A.class" ) );
      assertFalse( exists( "src/app/B.class" ) );
      assertTrue( exists( "src/app/A.java" ) );
   }

   @Test
   public void failingRequestStopsTheLaterOnes() throws Exception
   {
      sources( 1 );
      write( "makefile.jib", COMPILE + "bad:\nexec = javac -nosuchflag\next = java\nerrorMsg = build broke\nsrc.app\n"
         + "noext:\nsrc.app\n" );
      String out = run( "bad", "compile" );
      // (?s) lets . match newlines; the error message is followed by javac's non-zero exit code,
      // and the later compile request is never started.
      assertTrue( out, out.matches( "(?s).*build broke exit code=[1-9][0-9]*\n.*" ) );
      assertFalse( out, out.contains( ">compile..." ) );
      assertFalse( exists( "src/app/A.class" ) );

      // An unknown request also stops the requests after it.
      out = run( "nope", "compile" );
      assertTrue( out, out.contains( "unknown command: nope" ) );
      assertFalse( out, out.contains( ">compile..." ) );

      out = run( "noext" );
      assertTrue( out, out.contains( "missing ext parameter" ) );
   }

   @Test
   public void makefileErrorsPrintUsage() throws Exception
   {
      String out = run( "-f", "missing.jib", "compile" );
      assertTrue( out, out.contains( "could not find makefile missing.jib\n" + USAGE ) );
      assertEquals( 1, exitCode );

      write( "quote.jib", "compile:\nexec = \"javac\"\n" );
      out = run( "-f", "quote.jib", "compile" );
      // A quote is rejected while reading the makefile, and the error names the file and the line
      // as quote.jib:2 before the usage line.
      assertTrue( out, out.contains( "error at quote.jib:2 forbidden character in makefile: \"" ) );
      assertTrue( out, out.contains( USAGE ) );
      assertEquals( 1, exitCode );

      write( "prior.jib", "all:\ncompile\n" );
      out = run( "-f", "prior.jib", "all" );
      // A prior command that is not defined is reported as a makefile error at the line that names
      // it, again with status 1.
      assertTrue( out, out.contains( "error at prior.jib:2 unknown command: compile" ) );
      assertEquals( 1, exitCode );
   }
}
