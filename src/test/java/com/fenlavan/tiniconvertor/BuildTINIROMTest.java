/*
 * Runs BuildTINIROM as a command in a fresh working directory and checks the database and
 * assembler include files it writes there. build passes the API directory, the database name
 * api.jibdb and version 0102 before any test options. The first test loads the written database
 * with JiBDB and checks the include files against the tags and method numbers read from it, so the
 * expected text follows the database rather than fixed numbers. The other tests cover the -s
 * statistics, the -b debug listing, the -r redirect and the usage message when -i is missing.
 */
package com.fenlavan.tiniconvertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * BuildTINIROM, run as a user runs it: in its own JVM and working directory, on the stand-in API.
 */
public class BuildTINIROMTest
{
   static String[] build(File dir, String... options) throws Exception
   {
      // The API path is absolute because the tool runs with dir as its working directory, where
      // the relative output names land.
      String[] args = new String[options.length + 6];
      System.arraycopy(new String[] {"-f", TestSupport.api().getAbsolutePath(), "-d", "api.jibdb",
         "-i", "0102"}, 0, args, 0, 6);
      System.arraycopy(options, 0, args, 6, options.length);
      return TestSupport.run(dir, "BuildTINIROM", args);
   }

   static String read(File dir, String name) throws Exception
   {
      return new String(TestSupport.readAll(new FileInputStream(new File(dir, name))));
   }

   static int count(String text, String regex)
   {
      // MULTILINE makes ^ match at every line start, so the count is the number of lines beginning
      // with the pattern.
      Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
      int n = 0;
      while (m.find())
         n++;
      return n;
   }

   @Test
   public void buildsDatabaseAndIncludeFiles() throws Exception
   {
      File dir = TestSupport.dir("rom");
      String[] result = build(dir);
      assertEquals(result[1], "0", result[0]);

      JiBDB db = new JiBDB();
      db.LoadDB(new File(dir, "api.jibdb").getPath());
      assertEquals("0102", db.GetVersion());

      String equ = read(dir, "apiequ.inc");
      for (Enumeration e = db.getAllClassObjects(); e.hasMoreElements(); )
      {
         DBClassItem ci = (DBClassItem) e.nextElement();
         // Class names become symbols with / replaced by _, and each value is written in hex with
         // a leading 0 and a trailing H.
         assertTrue(ci.getName(), equ.contains(ci.getName().replace('/', '_') + "_CLASSNUM equ 0"
            + Integer.toHexString(ci.getTag()) + "H"));
      }
      assertEquals(10, db.getClassesCount());
      assertTrue(equ.contains("THREAD_RUN_METHODNUMBER equ 0" + Integer.toHexString(
         db.methodNumberFromName("java/lang/Thread", "run()V")) + "H"));
      assertTrue(equ.contains("THREADGROUP_UNCAUGHTEXCEPTION_METHODNUMBER equ 0" + Integer.toHexString(
         db.methodNumberFromName("java/lang/ThreadGroup",
            "uncaughtException(Ljava/lang/Thread;Ljava/lang/Throwable;)V")) + "H"));
      // Exception, RuntimeException and Throwable are numbered 01H to 03H in this order, and
      // ThrowableCount is 3.
      assertTrue(equ.contains("java_lang_Exception\tequ\t01H\njava_lang_RuntimeException\tequ\t02H\n"
         + "java_lang_Throwable\tequ\t03H\n"));
      assertTrue(equ.contains("ThrowableCount equ 3"));

      String trans = read(dir, "etrans.inc");
      // etrans.inc pairs 000H with each of those classes' tags in the same order, each tag padded
      // to two hex digits.
      assertTrue(trans, trans.contains("DB 000H, 0" + hex(db.classTag("java/lang/Exception"))
         + "H, 000H, 0" + hex(db.classTag("java/lang/RuntimeException")) + "H, 000H, 0"
         + hex(db.classTag("java/lang/Throwable")) + "H\n"));

      String natives = read(dir, "natoffs.inc");
      for (String name : new String[] {"hashCode", "start", "print"})
      {
         assertTrue(name, natives.contains("extrn code (Native_" + name + ")"));
         assertTrue(name, natives.contains("DT Native_" + name + "\n"));
      }
      // Exactly three DT lines: one for each of these natives, each also declared extrn.
      assertEquals(3, count(natives, "^DT "));

      assertTrue(read(dir, "apioffs.inc").contains("ROM_API_Offset_Table:\n\nDB 000H, 00AH"));
      String bytes = read(dir, "apibytes.inc");
      assertTrue(bytes.contains("ROM_API_Start:"));
      // One SuperClass comment per class, ten in all.
      assertEquals(10, count(bytes, "^; SuperClass is "));
   }

   static String hex(int value)
   {
      // Pads to at least two uppercase digits: 5 gives "05", 0x1A gives "1A".
      return (value < 16 ? "0" : "") + Integer.toHexString(value).toUpperCase();
   }

   @Test
   public void statisticsGiveTotalsOfTheWholeApi() throws Exception
   {
      int code = 0, methods = 0;
      // Code length and method count are summed independently with Disassembler over every class
      // file in java/lang and must equal the -s totals.
      for (File file : new File(TestSupport.api(), "java/lang").listFiles())
      {
         Disassembler d = new Disassembler(file.getPath());
         d.disassemble();
         for (int i = 0; i < d.methods.length; i++)
            code += d.methods[i].getCodeLength(d.thePool);
         methods += d.methods.length;
      }

      String[] result = build(TestSupport.dir("rom-stats"), "-s");
      assertEquals("0", result[0]);
      // One percentage line per class, ten in all.
      assertEquals(10, count(result[1], "^[0-9.,]+%: "));
      assertTrue(result[1].contains("---> Totals for build <---"));
      assertTrue(result[1].contains("Code length: " + code + "\n"));
      assertTrue(result[1].contains("Number of Methods: " + methods + "\n"));
      assertTrue(result[1].contains("Number of Classes: 10\n"));
      assertTrue(result[1].contains("Unique method names\n"));
   }

   @Test
   public void debugModeListsTheClasses() throws Exception
   {
      String[] result = build(TestSupport.dir("rom-debug"), "-b");
      assertEquals("0", result[0]);
      assertTrue(result[1].contains("Copious debug mode."));
      assertTrue(result[1].contains("public class java/lang/Thread extends java.lang.Object "
         + "implements java/lang/Runnable"));
      assertTrue(result[1].contains("Interface Dispatch Table"));
      assertTrue(result[1].contains("run()V:"));
   }

   @Test
   public void redirectSendsDebugOutputToTheFile() throws Exception
   {
      File dir = TestSupport.dir("rom-redirect");
      String[] result = build(dir, "-r", "debug.txt");
      assertEquals("0", result[0]);
      assertTrue(result[1].contains("Setting debug output to file: debug.txt"));
      // Progress still reaches the console while the per-class debug lines go only to debug.txt.
      assertTrue(result[1].contains("0, "));
      assertFalse(result[1].contains("Writing Class: "));
      assertTrue(read(dir, "debug.txt").contains("Writing Class: java/lang/Object"));
   }

   @Test
   public void missingVersionPrintsUsage() throws Exception
   {
      File dir = TestSupport.dir("rom-usage");
      String[] result = TestSupport.run(dir, "BuildTINIROM", "-f", "api", "-d", "api.jibdb");
      // Without -i the tool prints usage, still exits with 0 and writes no database.
      assertEquals("0", result[0]);
      assertTrue(result[1].contains("USAGE: BuildTINIROM -f <directory> -d <JiB database> -i <version>"));
      assertFalse(new File(dir, "api.jibdb").exists());
   }
}
