package com.fenlavan.tiniconvertor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

/**
 * BuildJiBDB and the API database it saves.
 */
public class JiBDBTest
{
   static JiBDB load(String file) throws JiBDBException
   {
      JiBDB db = new JiBDB();
      db.LoadDB(file);
      return db;
   }

   @Test
   public void buildJiBDBSavesTheApiDatabase() throws Exception
   {
      String file = new File(TestSupport.dir("jibdb"), "api.jibdb").getPath();
      new BuildJiBDB().go(TestSupport.api().getPath(), file, "0102");

      JiBDB db = load(file);
      assertEquals("0102", db.GetVersion());
      // Each name's index in this array is the class tag the database must give it.
      String[] sorted = {"Exception", "Object", "Runnable", "RuntimeException", "String",
         "StringBuffer", "Throwable", "Thread", "ThreadGroup", "System"};
      for (int i = 0; i < sorted.length; i++)
         assertEquals(sorted[i], i, db.classTag("java/lang/" + sorted[i]));
      assertTrue(db.isInterface("java/lang/Runnable"));
      assertEquals(2, db.nativeMethodTag("java/lang/System", "print", "(Ljava/lang/String;)V"));

      // Only two of the three arguments are given, so the usage text must appear; usage[1] is the
      // child's output with stderr merged in, and usage[0] is its exit code.
      String[] usage = TestSupport.run(TestSupport.dir("jibdb-usage"),
         "com.fenlavan.tiniconvertor.BuildJiBDB", "api", "api.jibdb");
      assertTrue(usage[1].contains("USAGE: BuildJiBDB <directory> <outfile> <version>"));
   }

   static String buildWithFields(File dir, BuildJiBDB builder) throws Exception
   {
      TestSupport.compileApi(dir);
      TestSupport.compile(dir, dir,
         "public class Fields implements Runnable { int a; long b; int c; static double d; "
            + "static int e; native int f(); public synchronized void run() {} }",
         "public class Sub extends Fields { int s; }");
      String file = dir.getPath() + ".jibdb";
      builder.go(dir.getPath(), file, "0102");
      return file;
   }

   @Test
   public void savedDatabaseLoadsWithTheSameTags() throws Exception
   {
      BuildJiBDB builder = new BuildJiBDB();
      JiBDB db = load(buildWithFields(TestSupport.dir("fields"), builder));

      // Checks both the database the builder keeps in newDB and the one read back from the file,
      // so saving and loading must keep every tag.
      for (JiBDB each : new JiBDB[] {builder.newDB, db})
      {
         // Instance slots count long b as two, so c is 3; statics count double d as two, so e is
         // 2.
         assertEquals(0, each.instanceVarNumberFromName("Fields", "a"));
         assertEquals(1, each.instanceVarNumberFromName("Fields", "b"));
         assertEquals(3, each.instanceVarNumberFromName("Fields", "c"));
         assertEquals(0, each.staticVarNumberFromName("Fields", "d"));
         assertEquals(2, each.staticVarNumberFromName("Fields", "e"));
         // Sub numbers its own fields from 0, while the inherited a resolves to the tag of Fields.
         assertEquals(0, each.instanceVarNumberFromName("Sub", "s"));
         assertEquals("c", each.instanceVarNameFromNumber(each.classTag("Fields"), 3));
         assertEquals("J", each.instanceVarDescriptorFromNumber(each.classTag("Fields"), 1));
         assertEquals(each.classTag("Fields"), each.classTagDeclaredField("Sub", "a"));
         assertEquals(each.classTag("Sub"), each.classTagDeclaredField("Sub", "s"));
         assertTrue(each.isNative("Fields", "f()I"));
         assertTrue(each.isSynchronized("Fields", "run()V"));
         assertEquals("java/lang/Runnable", each.buildInterfaceMethodStrings("Fields")[0][1]);
      }
      String[] dispatch = db.buildMethodDispatchStrings("Sub");
      assertArrayEquals(builder.newDB.buildMethodDispatchStrings("Sub"), dispatch);
      assertTrue(java.util.Arrays.asList(dispatch).contains("f()I"));
      assertTrue(java.util.Arrays.asList(dispatch).contains("hashCode()I"));
      try
      {
         db.instanceVarNumberFromName("Fields", "d");
         fail("a static field is no instance field");
      }
      catch (JiBDBException expected)
      {
      }
   }

   @Test
   public void changedRecordIsRefusedAsCorrupted() throws Exception
   {
      String file = buildWithFields(TestSupport.dir("corrupt"), new BuildJiBDB());
      String text = new String(TestSupport.readAll(new FileInputStream(file)));
      // The saved file holds field c as the text line " c:I:03"; changing only that number must
      // make loading fail.
      assertTrue(text.contains("\n c:I:03\n"));
      TestSupport.write(new File(file), text.replace("\n c:I:03\n", "\n c:I:04\n").getBytes());
      try
      {
         load(file);
         fail("a changed record must be refused");
      }
      catch (JiBDBException e)
      {
         assertTrue(e.toString().contains("corrupted"));
      }
   }
}
