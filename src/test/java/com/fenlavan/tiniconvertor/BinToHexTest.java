/*
 * Runs BinToHex.main on a 20-byte file holding 0 to 19, captures System.out and reads back the
 * file it writes, comparing the text with records built by the helpers. convert swaps System.out
 * for a buffer and, in a finally, restores it and resets BANK_SIZE, because both are static and a
 * changed value would carry into later tests. record computes each expected Intel HEX record with
 * its checksum, so the expected output is derived rather than typed.
 */
package com.fenlavan.tiniconvertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * BinToHex through its main, on a 20-byte binary holding 0 to 19.
 */
public class BinToHexTest
{
   static File input()
   {
      byte[] data = new byte[20];
      for (int i = 0; i < data.length; i++)
         data[i] = (byte) i;
      File file = new File(TestSupport.dir("bintohex"), "data.bin");
      TestSupport.write(file, data);
      return file;
   }

   /** Runs main and returns what it printed and the file it wrote. */
   static String[] convert(String extension, String... options) throws Exception
   {
      File in = input();
      // The file read back is named by the extension argument, not by the .HEX given to -output.
      String out = new File(in.getParentFile(), "data").getPath();
      String[] args = new String[options.length + 4];
      System.arraycopy(new String[] {"-input", in.getPath(), "-output", out + ".HEX"}, 0, args, 0, 4);
      System.arraycopy(options, 0, args, 4, options.length);
      PrintStream console = System.out;
      ByteArrayOutputStream printed = new ByteArrayOutputStream();
      System.setOut(new PrintStream(printed, true));
      try
      {
         BinToHex.main(args);
      }
      finally
      {
         System.setOut(console);
         // -bankSize changes this static field; setting 0x10000 back keeps each test independent
         // of the ones run before it.
         BinToHex.BANK_SIZE = 0x10000;
      }
      return new String[] {printed.toString(),
         new String(TestSupport.readAll(new FileInputStream(out + extension)))};
   }

   /** A record with its checksum: the two's complement of the sum of its bytes. */
   static String record(int... bytes)
   {
      StringBuffer sb = new StringBuffer(":");
      int sum = 0;
      for (int b : bytes)
      {
         sb.append(hex(b));
         sum += b;
      }
      // record(4, 1, 0x10, 0, 16, 17, 18, 19) sums to 91, so its checksum is 256 - 91 = 0xA5.
      return sb.append(hex(-sum & 0xFF)).toString();
   }

   static String hex(int b)
   {
      // Two uppercase hex digits for 0 to 255: 0x100 | 10 gives "10a", dropping the leading 1
      // leaves "0A".
      return Integer.toHexString(0x100 | b).substring(1).toUpperCase();
   }

   @Test
   public void writesDataRecordsFromTheStartAddress() throws Exception
   {
      // The 20 bytes start at 0x100 and fill a 16-byte record and a 4-byte record at 0x110, then
      // the end record; the data runs to 0x114, past -max 0x110, hence the warning.
      String[] result = convert(".hex", "-start", "0x100", "-max", "0x110");
      assertEquals(record(16, 1, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15) + "\n"
         + record(4, 1, 0x10, 0, 16, 17, 18, 19) + "\n:00000001FF", result[1]);
      assertTrue(result[0].contains("WARNING:  Output hex file exceeds maximum memory space."));
      assertTrue(result[0].contains("Maximum address written: 0x114"));
   }

   @Test
   public void hex386StartsEachBankWithAnAddressRecord() throws Exception
   {
      // With 16-byte banks starting at bank 1, each bank opens with a type 4 record holding its
      // number, 02 + 04 + 01 = 7 giving checksum F9, and data addresses restart at 0 in every
      // bank.
      String[] result = convert(".hex", "-hex386", "-bankSize", "0x10", "-startBank", "1");
      assertEquals(":020000040001F9\n"
         + record(16, 0, 0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15) + "\n"
         + ":020000040002F8\n" + record(4, 0, 0, 0, 16, 17, 18, 19) + "\n:00000001FF", result[1]);
   }

   @Test
   public void debugFormatWritesIniLines() throws Exception
   {
      String[] result = convert(".ini", "-debug");
      assertEquals("e x:0x0000 = 0x00,0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08,0x09,0x0A,0x0B,"
         + "0x0C,0x0D,0x0E,0x0F\ne x:0x0010 = 0x10,0x11,0x12,0x13", result[1]);
   }

   @Test
   public void missingOutputOrUnknownOptionPrintsUsage() throws Exception
   {
      File dir = TestSupport.dir("bintohex-usage");
      // Run in its own process through TestSupport.run; "1" is expected as the first result and
      // the printed messages are in the second.
      String[] result = TestSupport.run(dir, "com.fenlavan.tiniconvertor.BinToHex", "-input", "x.bin");
      assertEquals("1", result[0]);
      assertTrue(result[1].contains("You MUST provide both input and output filenames."));
      assertTrue(result[1].contains("Usage:  java BinToHex <-options>"));

      result = TestSupport.run(dir, "com.fenlavan.tiniconvertor.BinToHex", "-bogus");
      assertEquals("1", result[0]);
      assertTrue(result[1].contains("Unknown option: -bogus"));
      assertTrue(result[1].contains("Usage:  java BinToHex <-options>"));
   }
}
