/*
 * Converts a small compiled class against a database built from the API and checks, byte by byte,
 * the method record CodeAttribute writes against the original Code attribute. convertWork runs
 * disassemble, AddClassToDB and doAllModifications in that order, and the tests then pass the
 * Disassembler's poolEntryTranslation to writeEntry, which rewrites constant pool operands. code
 * builds a Code attribute straight from bytes, so SWITCHES can cover padded, wide and
 * multi-operand instructions, and verifyByteCodes is tried on good and bad code.
 */
package com.fenlavan.tiniconvertor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;

/**
 * The converted method record that CodeAttribute writes, and the checks the converter runs on
 * the byte codes.
 */
public class CodeAttributeTest
{
   static JiBDB apiDB() throws Exception
   {
      BuildJiBDB builder = new BuildJiBDB();
      builder.go(TestSupport.api().getPath(),
         new File(TestSupport.dir("code-db"), "api.jibdb").getPath(), "0102");
      // Returns the database built in memory rather than loading the written file.
      return builder.newDB;
   }

   /** A class whose run method has a try/catch, a finally, a field access and a string constant. */
   static Disassembler convertWork(JiBDB db) throws Exception
   {
      File out = TestSupport.compile(TestSupport.dir("work"), TestSupport.api(),
         "public class Work { int count; public String run(Object o) { try { count++; "
            + "return \"done\"; } catch (RuntimeException e) { return (String) o; } "
            + "finally { count--; } } }");
      // Work is added under tag 0x8000, the tag an application class gets in the converter's own
      // build.
      db.changeTag(0x8000);
      Disassembler d = new Disassembler(new File(out, "Work.class").getPath());
      d.disassemble();
      d.AddClassToDB(db, new UserNativeMethodTable(), true);
      d.doAllModifications(db);
      return d;
   }

   static int u2(byte[] b, int at)
   {
      // Unsigned big-endian 16-bit value at at.
      return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
   }

   static int indexOf(byte[] code, int opcode, int operand)
   {
      // First pc where the opcode byte is followed by this 2-byte operand; pc + 2 < length keeps
      // both operand bytes in range.
      for (int pc = 0; pc + 2 < code.length; pc++)
         if ((code[pc] & 0xFF) == opcode && u2(code, pc + 1) == operand)
            return pc;
      throw new AssertionError("no " + opcode + " #" + operand);
   }

   @Test
   public void methodRecordTranslatesPoolIndexesAndCatchTypes() throws Exception
   {
      JiBDB db = apiDB();
      Disassembler d = convertWork(db);
      // javac puts the default constructor first, so run is the second method.
      MethodInfo run = d.methods[1];
      assertEquals("run", run.name());
      CodeAttribute ca = new CodeAttribute(run.getAttributes()[0]);

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int written = run.writeEntry(new DataOutputStream(baos), d.poolEntryTranslation, db);
      byte[] record = baos.toByteArray();
      assertEquals(record.length, written);
      assertEquals(run.getModifiedLength(), written);
      // An 8-byte header (two leading bytes, max stack, max locals, code length), the code, a
      // 2-byte entry count and 8 bytes per exception entry: 30 code bytes and 3 entries would give
      // 64.
      assertEquals(10 + ca.code.length + 8 * ca.exceptionTable.length, written);

      assertEquals(1, record[0]);
      assertEquals(0, record[1]);
      assertEquals(ca.maxStack, u2(record, 2));
      assertEquals(ca.maxLocals, u2(record, 4));
      assertEquals(ca.code.length, u2(record, 6));

      int done = 0, field = 0, string = 0;
      // Finds the pool indexes of the "done" string, the field reference and the java/lang/String
      // class; index 0 is unused and empty entries are skipped.
      for (int i = 1; i < d.thePool.howMany(); i++)
      {
         PoolEntry pe = d.thePool.read(i);
         if (pe == null)
            continue;
         if (pe.tag() == PoolEntry.cString && "done".equals(pe.name()))
            done = i;
         if (pe.tag() == PoolEntry.cFieldRef)
            field = i;
         if (pe.tag() == PoolEntry.cClassInfo && "java/lang/String".equals(pe.classname()))
            string = i;
      }
      int[] trans = d.poolEntryTranslation;
      // ldc has a one-byte operand, so the translated index must fit in that byte at the same pc
      // in the record's code, which starts at 8.
      for (int pc = 0; pc + 1 < ca.code.length; pc++)
         if ((ca.code[pc] & 0xFF) == 0x12 && (ca.code[pc + 1] & 0xFF) == done)
            assertEquals(trans[done], record[8 + pc + 1] & 0xFF);
      assertNotEquals(done, trans[done]);
      // getfield and checkcast keep a 2-byte operand, rewritten to the translated index.
      assertEquals(trans[field], u2(record, 8 + indexOf(ca.code, 0xb4, field) + 1));
      assertEquals(trans[string], u2(record, 8 + indexOf(ca.code, 0xc0, string) + 1));

      // Each entry keeps start, end and handler; catch type 0, which javac emits for finally,
      // becomes 0xFFFF, and the RuntimeException catch becomes that class's database tag.
      int at = 8 + ca.code.length;
      assertEquals(ca.exceptionTable.length, u2(record, at));
      int catchAll = 0;
      for (int i = 0; i < ca.exceptionTable.length; i++)
      {
         int entry = at + 2 + 8 * i;
         for (int j = 0; j < 3; j++)
            assertEquals(ca.exceptionTable[i][j], u2(record, entry + 2 * j));
         if (ca.exceptionTable[i][3] == 0)
         {
            assertEquals(0xFFFF, u2(record, entry + 6));
            catchAll++;
         }
         else
            assertEquals(db.classTag("java/lang/RuntimeException"), u2(record, entry + 6));
      }
      // The try has both a typed catch and a finally, so at least one entry of each kind must
      // appear.
      assertTrue(catchAll > 0 && catchAll < ca.exceptionTable.length);
   }

   @Test
   public void strippedPoolKeepsJustTheClassesTheCodeNames() throws Exception
   {
      Disassembler d = convertWork(apiDB());
      for (int i = 1; i < d.thePool.howMany(); i++)
      {
         PoolEntry pe = d.thePool.read(i);
         if (pe != null && pe.tag() == PoolEntry.cClassInfo)
            assertEquals(pe.classname(), pe.classname().equals("java/lang/String"), pe.isMark());
      }
   }

   @Test
   public void disassemblerListsTheClass() throws Exception
   {
      convertWork(apiDB());
      ByteArrayOutputStream listing = new ByteArrayOutputStream();
      // Reads the class file convertWork compiled into the work directory and writes the listing
      // into the buffer.
      Disassembler d = new Disassembler("target/test-work/work/Work.class", listing);
      d.disassemble();
      d.output();
      String text = listing.toString();
      assertTrue(text.contains("public class Work extends java.lang.Object"));
      assertTrue(text.contains("  int count;"));
      assertTrue(text.contains("public java.lang.String run(java.lang.Object) {"));
      assertTrue(text.contains(": checkcast #"));
      assertTrue(text.contains("Exception table"));
      assertTrue(text.contains("UTF8               done"));
   }

   @Test
   public void failedWriteOfTheClassRecordThrows() throws Exception
   {
      JiBDB db = apiDB();
      Disassembler d = convertWork(db);
      OutputStream full = new OutputStream()
      {
         public void write(int b) throws IOException
         {
            // Fails on the first byte written.
            throw new IOException("No space left on device");
         }
      };
      try
      {
         d.writeNewClass(new DataOutputStream(full), db, new UserNativeMethodTable());
         fail("the write failed");
      }
      catch (DisassemblerException expected)
      {
         // The IOException's message is carried into the DisassemblerException.
         assertTrue(expected.getMessage().contains("No space left on device"));
      }
   }

   /** A Code attribute with max_stack 2, max_locals 3, the code and the exception entries. */
   static CodeAttribute code(int[] code, int[]... exceptions) throws Exception
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeShort(1);
      // Attribute length: max stack, max locals and code length take 8 bytes, then the code, the
      // entry count, 8 bytes per entry and the attribute count; SWITCHES with two entries gives 8
      // + 40 + 2 + 16 + 2 = 68.
      dos.writeInt(8 + code.length + 2 + 8 * exceptions.length + 2);
      dos.writeShort(2);
      dos.writeShort(3);
      dos.writeInt(code.length);
      for (int b : code)
         dos.write(b);
      dos.writeShort(exceptions.length);
      // Each entry is four shorts: start, end, handler and catch type.
      for (int[] entry : exceptions)
         for (int value : entry)
            dos.writeShort(value);
      dos.writeShort(0);
      return new CodeAttribute(new AttributeInfo(new DataInputStream(
         new ByteArrayInputStream(baos.toByteArray()))));
   }

   /**
    * Instructions chosen for their operand forms; the tableswitch at 5 has two pad bytes so its
    * default offset 28 starts at 8, and its jumps go to 5 + 28 = 33.
    */
   static final int[] SWITCHES = {
      0x12, 0x03,                                   // 0: ldc #3
      0x13, 0x00, 0x04,                             // 2: ldc_w #4
      0xaa, 0, 0, 0, 0, 0, 28, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 28, // 5: tableswitch, padded to 8
      0xc4, 0x84, 0x01, 0x00, 0xff, 0xfe,           // 24: wide iinc 256 -2
      0xb9, 0x00, 0x05, 0x01, 0x00,                 // 30: invokeinterface #5 1
      0xc5, 0x00, 0x06, 0x02,                       // 35: multianewarray #6 2
      0xb1                                          // 39: return
   };

   @Test
   public void everyInstructionKeepsItsPlaceAndWidth() throws Exception
   {
      CodeAttribute ca = code(SWITCHES, new int[] {0, 39, 39, 7}, new int[] {2, 39, 39, 0});
      // Pool indexes 3 to 6 map to new values, so only the ldc byte and the 2-byte indexes of
      // ldc_w, invokeinterface and multianewarray change; counts, dimensions, switch and wide
      // bytes stay.
      int[] trans = {0, 0, 0, 0x21, 0x0102, 0x0203, 0x0304};
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int written = ca.writeEntry(new DataOutputStream(baos), 2, true, trans, apiDB(),
         new String[] {"java/lang/RuntimeException", null});

      int[] expected = SWITCHES.clone();
      expected[1] = 0x21;
      expected[3] = 0x01;
      expected[4] = 0x02;
      expected[31] = 0x02;
      expected[32] = 0x03;
      expected[36] = 0x03;
      expected[37] = 0x04;
      ByteArrayOutputStream want = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(want);
      // After the two leading bytes: max stack 2, max locals 3 and code length 40.
      dos.write(new byte[] {2, (byte) 0x80, 0, 2, 0, 3, 0, 40});
      for (int b : expected)
         dos.write(b);
      // Two entries: 0, 39, 39 with catch type 7 written as 3, and 2, 39, 39 with catch type 0
      // written as 0xFFFF.
      dos.write(new byte[] {0, 2, 0, 0, 0, 39, 0, 39, 0, 3, 0, 2, 0, 39, 0, 39, (byte) 0xff,
         (byte) 0xff});
      assertArrayEquals(want.toByteArray(), baos.toByteArray());
      assertEquals(ca.getModifiedLength(), written);
      assertEquals(written, baos.size());
      // Three operands are 2-byte pool indexes: those of ldc_w, invokeinterface and
      // multianewarray; ldc's is one byte.
      assertEquals(3, ca.get16BitConstantPoolOffsetCount());

      String listing = ca.toString();
      // Switch targets are listed as absolute offsets, 5 + 28 = 33.
      assertTrue(listing.contains("5: tableswitch 1:33 default:33"));
      assertTrue(listing.contains("24: wide iinc 256 -2"));
      assertTrue(listing.contains("30: invokeinterface #5 1"));
      assertTrue(listing.contains("35: multianewarray #6 2"));
      assertTrue(listing.contains("39: return"));
   }

   @Test
   public void verifyRefusesUndefinedAndTruncatedByteCodes() throws Exception
   {
      // bipush 5, ireturn and the whole of SWITCHES pass.
      code(new int[] {0x10, 0x05, 0xac}).verifyByteCodes();
      code(SWITCHES).verifyByteCodes();
      // 0xba alone and 0xca after iconst_0 are opcodes the check refuses, sipush has only one of
      // its two operand bytes, and wide iinc only four of its six bytes.
      int[][] bad = {{0xba}, {0x03, 0xca}, {0x11, 0x00}, {0xc4, 0x84, 0x00, 0x01}};
      for (int[] code : bad)
      {
         try
         {
            code(code).verifyByteCodes();
            fail("accepted " + java.util.Arrays.toString(code));
         }
         catch (DisassemblerException expected)
         {
         }
      }
   }
}
