/*
 * Runs the converter end to end through TINIConvertor.main with a captured PrintStream and checks
 * the binary images it writes. A @BeforeClass step builds a JiB database from the API and compiles
 * the example application once, and the tests read those shared static fields. The helpers decode
 * an image: blocks checks the outer framing and CRC16 and splits the payload into tagged blocks,
 * and classRecord finds one class record inside the class blob. le, be, utf and indexOf read or
 * build the bytes the assertions compare. The debug test calls doBuild directly so it can name the
 * new database and the debug database it writes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fenlavan.tiniconvertor.BuildJiBDB;
import com.fenlavan.tiniconvertor.CRC16;
import com.fenlavan.tiniconvertor.Disassembler;
import com.fenlavan.tiniconvertor.JiBDB;
import com.fenlavan.tiniconvertor.JiBDBException;
import com.fenlavan.tiniconvertor.JiBDebugDB;
import com.fenlavan.tiniconvertor.TINIConvertorException;
import com.fenlavan.tiniconvertor.TestSupport;

/**
 * TINIConvertor as a user starts it, through main(String[], PrintStream), on the example
 * application of stubs/example and small applications of its own.
 */
public class TINIConvertorTest
{
   /**
    * Set once in buildDatabaseAndExample and shared by every test: the working directory, the path
    * of the database built in it, and the directory the example classes are compiled into.
    */
   static File work;
   static String db;
   static File example;

   @BeforeClass
   public static void buildDatabaseAndExample() throws Exception
   {
      work = TestSupport.dir("convertor");
      db = new File(work, "api.jibdb").getPath();
      // The version string "0102" is the one the verbose listing and the debug database report
      // later.
      new BuildJiBDB().go(TestSupport.api().getPath(), db, "0102");
      // Compiles Hello and Greeter against the API, so the example directory holds their class
      // files for every conversion below.
      example = TestSupport.compile(new File(work, "example"), TestSupport.api(),
         source("stubs/example/Hello.java"), source("stubs/example/Greeter.java"));
   }

   static String source(String file) throws Exception
   {
      return new String(TestSupport.readAll(new FileInputStream(file)));
   }

   /** Runs main with the arguments and returns what it printed. */
   static String convert(String... args) throws Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Auto-flush pushes each print into the buffer, so the returned text is complete once main
      // returns.
      TINIConvertor.main(args, new PrintStream(out, true));
      return out.toString();
   }

   static byte[] read(File file) throws Exception
   {
      return TestSupport.readAll(new FileInputStream(file));
   }

   /**
    * Little-endian value of n bytes starting at at: the last byte is shifted in first, so {0x34,
    * 0x12} reads as 0x1234, and each byte is masked to stop sign extension.
    */
   static int le(byte[] b, int at, int n)
   {
      int value = 0;
      for (int i = n - 1; i >= 0; i--)
         value = (value << 8) | (b[at + i] & 0xFF);
      return value;
   }

   /**
    * Big-endian counterpart: {0x12, 0x34} reads as 0x1234.
    */
   static int be(byte[] b, int at, int n)
   {
      int value = 0;
      for (int i = 0; i < n; i++)
         value = (value << 8) | (b[at + i] & 0xFF);
      return value;
   }

   /** Checks the framing and the CRC16 and returns the top-level block's tagged blocks. */
   static Hashtable<Integer, byte[]> blocks(byte[] file)
   {
      // Outer frame: "TINI", two zero bytes, block tag 1 and its 4-byte little-endian length, then
      // the payload from offset 11.
      assertEquals("TINI", new String(file, 0, 4));
      assertEquals(0, file[4] | file[5]);
      assertEquals(1, file[6]);
      int length = le(file, 7, 4);
      int end = 11 + length;
      // After the payload come a block tagged 2 of length 2 holding the CRC16 of the payload
      // seeded with 0, then a final 0xFF; a 100-byte payload gives end 111 and a 119-byte file.
      assertEquals(2, file[end]);
      assertEquals(2, le(file, end + 1, 4));
      assertEquals(CRC16.update(file, 11, length, (short) 0) & 0xFFFF, le(file, end + 5, 2));
      assertEquals((byte) 0xFF, file[end + 7]);
      assertEquals(end + 8, file.length);
      return blocks(file, 11, end);
   }

   static Hashtable<Integer, byte[]> blocks(byte[] data, int at, int end)
   {
      Hashtable<Integer, byte[]> blocks = new Hashtable<Integer, byte[]>();
      // Each block is a tag byte, a 4-byte little-endian length and the value; tag 0xFF ends the
      // list, and a repeated tag keeps only its later value.
      while ((data[at] & 0xFF) != 0xFF)
      {
         int length = le(data, at + 1, 4);
         byte[] value = new byte[length];
         System.arraycopy(data, at + 5, value, 0, length);
         blocks.put(data[at] & 0xFF, value);
         at += 5 + length;
      }
      // The 0xFF must be the last byte before end, so stray trailing bytes fail the check.
      assertEquals(end, at + 1);
      return blocks;
   }

   /** The start of the class record with this tag in the class blob. */
   static int classRecord(byte[] blob, int tag)
   {
      // The blob starts with a 2-byte class count and a 3-byte offset per class, measured from the
      // end of that index; with two classes the records start at 8, and bytes 2 and 3 of each
      // record hold its tag.
      int base = 2 + 3 * be(blob, 0, 2);
      for (int i = 0; i < be(blob, 0, 2); i++)
      {
         int at = base + be(blob, 2 + 3 * i, 3);
         if (be(blob, at + 2, 2) == tag)
            return at;
      }
      throw new AssertionError("no class with tag " + tag);
   }

   static boolean contains(byte[] data, byte[] part)
   {
      return indexOf(data, part) >= 0;
   }

   static int indexOf(byte[] data, byte[] part)
   {
      // Plain search returning the first position where all of part matches, or -1 when none does.
      outer:
      for (int i = 0; i + part.length <= data.length; i++)
      {
         for (int j = 0; j < part.length; j++)
            if (data[i + j] != part[j])
               continue outer;
         return i;
      }
      return -1;
   }

   /**
    * Length-prefixed form of s as writeUTF gives it for ASCII names under 256 characters: "Hello"
    * becomes 0, 5, 'H', 'e', 'l', 'l', 'o'.
    */
   static byte[] utf(String s)
   {
      byte[] b = new byte[s.length() + 2];
      b[1] = (byte) s.length();
      System.arraycopy(s.getBytes(), 0, b, 2, s.length());
      return b;
   }

   /**
    * Paths of the names in dir ending in .class, in the order File.list returns them; other names
    * are left out.
    */
   static String[] classFiles(File dir)
   {
      Vector<String> names = new Vector<String>();
      for (String name : dir.list())
         if (name.endsWith(".class"))
            names.add(new File(dir, name).getPath());
      return names.toArray(new String[0]);
   }

   @Test
   public void convertsTheExampleFromDirectoryClassesOrJar() throws Exception
   {
      // Only names ending in ".class" are class files, and the archive test ignores case.
      TestSupport.write(new File(example, ".classpath"), "<classpath/>".getBytes());
      File out = new File(work, "Hello.tini");
      convert("-f", example.getPath(), "-o", out.getPath(), "-d", db);
      byte[] image = read(out);
      Hashtable<Integer, byte[]> blocks = blocks(image);

      // Block 5 holds the bytes 1, 2; block 7 is the class blob, here with Hello and Greeter;
      // block 12 holds the 2-byte tag of the class whose record is checked, and that record names
      // Hello.
      assertArrayEquals(new byte[] {1, 2}, blocks.get(5));
      byte[] blob = blocks.get(7);
      assertEquals(2, be(blob, 0, 2));
      int record = classRecord(blob, le(blocks.get(12), 0, 2));
      assertTrue(contains(blob, utf("Hello")));
      assertEquals(1, blob[record + 6]);

      Disassembler hello = new Disassembler(new File(example, "Hello.class").getPath());
      hello.disassemble();
      // Block 6 gives main's offset counted from the record start plus 2 plus the record's leading
      // 2-byte value; a method record starts with 1, holds the code length at 6 and the code from
      // 8, so main's first instruction is new (0xbb).
      int main = record + 2 + be(blob, record, 2) + le(blocks.get(6), 0, 4);
      assertEquals(1, blob[main]);
      // All of Hello's code but the five bytes of its constructor is main's.
      assertEquals(hello.getCodeLength() - 5, be(blob, main + 6, 2));
      assertEquals(0xbb, blob[main + 8] & 0xFF);

      String[] classes = classFiles(example);
      File jar = new File(work, "EXAMPLE.JAR");
      // The archive has a directory entry and the class files at its root; the image built from
      // it, and from the two class files named one by one, must equal the directory build byte for
      // byte.
      ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar));
      zos.putNextEntry(new ZipEntry("META-INF/"));
      for (String name : classes)
      {
         zos.putNextEntry(new ZipEntry(new File(name).getName()));
         zos.write(read(new File(name)));
      }
      zos.close();
      File fromJar = new File(work, "jar.tini");
      convert("-f", jar.getPath(), "-o", fromJar.getPath(), "-d", db);
      assertArrayEquals(image, read(fromJar));
      File fromClasses = new File(work, "classes.tini");
      convert("-f", classes[0], "-f", classes[1], "-o", fromClasses.getPath(), "-d", db);
      assertArrayEquals(image, read(fromClasses));
   }

   @Test
   public void mainOptionPicksTheNamedClass() throws Exception
   {
      File app = TestSupport.compile(new File(work, "two"), TestSupport.api(),
         "public class First { public static void main(String[] a) { } }",
         "public class Second { public static void main(String[] a) { } }");
      File out = new File(work, "second.tini");
      // Both classes have a main, so -m decides; "Second" must lie inside the record whose tag
      // block 12 holds.
      convert("-m", "Second", "-f", app.getPath(), "-o", out.getPath(), "-d", db);
      Hashtable<Integer, byte[]> blocks = blocks(read(out));
      byte[] blob = blocks.get(7);
      int record = classRecord(blob, le(blocks.get(12), 0, 2));
      assertTrue(indexOf(blob, utf("Second")) > record);
      assertTrue(indexOf(blob, utf("Second")) < record + be(blob, record, 2));

      try
      {
         // A name with no matching class makes main throw instead of only printing.
         convert("-m", "Third", "-f", app.getPath(), "-o", out.getPath(), "-d", db);
         fail("no class Third");
      }
      catch (TINIConvertorException e)
      {
         assertEquals("Error: No Application Third with main() found.", e.toString());
      }
   }

   @Test
   public void lastClassNeedingAClassOutsideTheBuildIsReported() throws Exception
   {
      // Late's static initializer creates a Missing, but only Main and Late are given, so Missing
      // is outside the build.
      File app = TestSupport.compile(new File(work, "late"), TestSupport.api(),
         "public class Main { public static void main(String[] a) { } }",
         "public class Late { static Object o = new Missing(); }",
         "public class Missing { }");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
         TINIConvertor.main(new String[] {"-f", new File(app, "Main.class").getPath(), "-f",
            new File(app, "Late.class").getPath(), "-o", new File(work, "late.tini").getPath(),
            "-d", db}, new PrintStream(out, true));
         fail("Missing is not in the build");
      }
      catch (JiBDBException e)
      {
         assertEquals("Class \"Missing\" not found.", e.toString());
      }
      // The error line is printed before the exception leaves main.
      assertTrue(out.toString().contains(
         "ERROR: Class Late has dependencies on class initializers outside the build."));
   }

   @Test
   public void nativeLibraryIsEmbedded() throws Exception
   {
      File lib = new File(work, "lib/driver.tlib");
      TestSupport.write(lib, new byte[] {7, 8, 9, 10});
      File out = new File(work, "native.tini");
      convert("-f", example.getPath(), "-n", lib.getPath(), "-o", out.getPath(), "-d", db);
      // Block 9 holds its own tagged block list: 10 is the file name without its directory, 11 the
      // library bytes unchanged.
      byte[] library = blocks(read(out)).get(9);
      Hashtable<Integer, byte[]> inner = blocks(library, 0, library.length);
      assertEquals("driver.tlib", new String(inner.get(10)));
      assertArrayEquals(new byte[] {7, 8, 9, 10}, inner.get(11));
   }

   @Test
   public void flashFormatSplitsSegmentsAtTheTargetAddress() throws Exception
   {
      File plain = new File(work, "plain.tini");
      convert("-f", example.getPath(), "-o", plain.getPath(), "-d", db);
      File flash = new File(work, "flash.tini");
      // -l writes segments instead of one image and -t gives the start address; 0x7ffc0 is 0x40
      // below 0x80000, the boundary named in the warning.
      String output = convert("-l", "-t", "0x7ffc0", "-f", example.getPath(), "-o",
         flash.getPath(), "-d", db);
      assertTrue(output.contains("Warning, address exceeds normal TINI flash memory boundaries! (0x80000)"));

      byte[] image = read(plain);
      byte[] segments = read(flash);
      ByteArrayOutputStream data = new ByteArrayOutputStream();
      int at = 0;
      int[] addresses = {0x7ffc0, 0x80000};
      for (int address : addresses)
      {
         // Each segment is a 3-byte little-endian address, a 2-byte length stored as length minus
         // one, the data, and the CRC16 of the data: 7 bytes of overhead per segment.
         assertEquals(address, le(segments, at, 3));
         int length = le(segments, at + 3, 2) + 1;
         assertEquals(CRC16.update(segments, at + 5, length, (short) 0) & 0xFFFF,
            le(segments, at + 5 + length, 2));
         data.write(segments, at + 5, length);
         at += 7 + length;
      }
      // The first segment holds just the 0x40 bytes below 0x80000, so the split falls on the
      // boundary and the second segment starts there.
      assertEquals(0x40, le(segments, 3, 2) + 1);
      assertEquals(segments.length, at);
      // The segments' data joined in order must be the plain image.
      assertArrayEquals(image, data.toByteArray());
   }

   @Test
   public void verboseOutputListsDatabaseCodeAndTables() throws Exception
   {
      // -v sends the database version, the disassembled code with opcodes and the converted tables
      // to the stream passed to main.
      String output = convert("-v", "-f", example.getPath(), "-o",
         new File(work, "verbose.tini").getPath(), "-d", db);
      assertTrue(output.contains("JiB ROM API Name Database Version:0102"));
      assertTrue(output.contains("0xb6 invokevirtual"));
      assertTrue(output.contains("public static void main(java.lang.String[])"));
      assertTrue(output.contains(": invokestatic #"));
      assertTrue(output.contains("Method Dispatch Table"));
      assertTrue(output.contains("String Block"));
   }

   @Test
   public void verboseListingShowsLongConstantsAndNoSelfImport() throws Exception
   {
      File app = TestSupport.compile(new File(work, "demo"), TestSupport.api(),
         "package demo; public class Main { static long big = 9876543210L; "
            + "public static void main(String[] a) { } }");
      String output = convert("-v", "-f", app.getPath(), "-o",
         new File(work, "demo.tini").getPath(), "-d", db);
      assertTrue(output.contains("long               9876543210"));
      assertTrue(output.contains("public class demo/Main"));
      // The listing names demo/Main but does not import the class into itself.
      assertFalse(output.contains("import demo.Main;"));
   }

   @Test
   public void applicationNativeMethodsGoToTheUserTable() throws Exception
   {
      // sense is native and called from main, so the application has a native method of its own.
      File app = TestSupport.compile(new File(work, "sensor"), TestSupport.api(),
         "public class Sensor { native int sense(int port); "
            + "public static void main(String[] a) { new Sensor().sense(3); } }");
      File out = new File(work, "sensor.tini");
      convert("-f", app.getPath(), "-o", out.getPath(), "-d", db);
      Hashtable<Integer, byte[]> blocks = blocks(read(out));
      // Block 8 holds the user native table, naming the method with Native_ put before its name.
      assertArrayEquals(new byte[] {1, 0, 0, 12, 0, 'N', 'a', 't', 'i', 'v', 'e', '_', 's', 'e',
         'n', 's', 'e'}, blocks.get(8));
      assertTrue(contains(blocks.get(7), new byte[] {10, (byte) 0xa0, 0, (byte) 0x81, 0}));
   }

   @Test
   public void missingDatabasePrintsUsage() throws Exception
   {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try
      {
         // No -d argument: main prints the usage text and then throws.
         TINIConvertor.main(new String[] {"-f", example.getPath(), "-o", "x.tini"},
            new PrintStream(out, true));
         fail("-d is required");
      }
      catch (TINIConvertorException e)
      {
         assertTrue(out.toString().contains("USAGE: TINIConvertor -f <classfile/ZIPfile/directory>"));
      }
   }

   @Test
   public void debugDatabaseAnswersForTheConvertedClasses() throws Exception
   {
      // -g gives the class line number and local variable tables for the debug database to draw
      // on.
      File app = TestSupport.compile(new File(work, "counter"), TestSupport.api(), "-g",
         "public class Counter {\n"
            + "   static int twice(int v) {\n"
            + "      int w = v * 2;\n"
            + "      return w + 1;\n"
            + "   }\n"
            + "   public static void main(String[] args) {\n"
            + "      twice(3);\n"
            + "   }\n"
            + "}\n");
      Vector<String> files = new Vector<String>();
      files.add(app.getPath());
      String newdb = new File(work, "counter.jibdb").getPath();
      String debugdb = new File(work, "counter.dbg").getPath();
      // doBuild takes the database paths separately, writing the updated database to newdb and the
      // debug data to debugdb; its listing goes to a stream that is never read.
      new TINIConvertor().doBuild(files, new File(work, "counter.tini").getPath(), db, newdb,
         debugdb, new Vector(), false, 0x70100, new PrintStream(new ByteArrayOutputStream()));

      JiBDB jibdb = new JiBDB();
      jibdb.LoadDB(newdb);
      // The application class gets tag 0x8000 in the updated database.
      assertEquals(0x8000, jibdb.classTag("Counter"));
      JiBDebugDB debug = new JiBDebugDB(debugdb);
      assertEquals("0102", debug.GetVersion());
      assertEquals("Counter.java", debug.getSourceFilename("Counter"));
      assertEquals(3, debug.getLineNumber("Counter", "twice(I)I", 2));
      assertEquals(4, debug.getLineNumber("Counter", "twice", "(I)I", 7));
      assertEquals(7, debug.getLineNumber("Counter", "main([Ljava/lang/String;)V", 0));
      // Slot 0 is v from offset 0; slot 1 is w only after istore_1 at 3 stores it, so offset 5
      // falls in w's range.
      assertEquals("v", debug.getLocalVariableName("Counter", "twice(I)I", 0, 1));
      assertEquals("w", debug.getLocalVariableName("Counter", "twice(I)I", 1, 5));
      assertEquals(4, debug.getOffset("Counter.java", 4));
      assertEquals("Counter", debug.getClassName("Counter.java", 7));
   }
}
