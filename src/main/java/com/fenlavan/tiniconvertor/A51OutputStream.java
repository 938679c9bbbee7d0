package com.fenlavan.tiniconvertor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

/**
 * An OutputStream that writes each byte as an assembler "DB" hex
 * constant (such as 0FFH), eight bytes to a line.
 */
public class A51OutputStream extends OutputStream
{
  /**
    * The PrintWriter that's going to ultimately handle our output
    *
    * @exclude
    */
  PrintWriter pw;

  /**
   * The running counter of bytes we output since the last time we
   * reset it
   *
   * @exclude
   */
  int counter;

  /**
   * Create an A51OutputStream using an underlying PrintWriter
   *
   * @param pw PrintWriter to send the "print" calls to
   */
  public A51OutputStream(PrintWriter pw)
  {
    this.pw = pw;
    counter = 0;
  }

  /**
   * This method closes the output stream.
   * It overrides close() in class OutputStream.
   */
  public void close()
  {
    pw.close();
  }

  /**
   * This method flushes the output stream.
   * It overrides flush() in class OutputStream.
   */
  public void flush()
  {
    pw.flush();
  }

  /**
   * Reset the byte counter so we know when to output a new-line
   *
   */
  public void resetCounter()
  {
    // The next write then opens a new DB line, however many values the current line holds.
    counter = 0;
  }

  /**
   * This method writes one byte to the stream.
   * It overrides write() in class OutputStream.
   *
   * @param inbyte the byte of data to be written.
   * @exception IOException If an I/O error has occurred.
   */
  public void write(int inbyte) throws IOException
  {
    // Start a new line if we're getting long
    if(( counter % 8 == 0 ) )
    {
      // This also runs for the very first byte and the first byte after resetCounter, so every DB
      // line, the first included, follows a line break.
      pw.println();
      pw.print("DB ");
    }
    else
    {
      pw.print(", ");
    }

    // Each byte becomes 0, two upper-case hex digits and H, so 0x3A gives 03AH. Bits above the low
    // eight of inbyte are ignored.
    pw.write('0');
    int hex = ((inbyte>>4) & 0xF); // get the High nibble
    pw.write( ((hex >= 0) && ( hex <=9 )) ? (hex+'0') :  (hex + 'A'-10)) ;
    hex = (inbyte & 0xF); // get the Low nibble
    pw.write( ((hex >= 0) && ( hex <=9 )) ? (hex+'0') :  (hex + 'A'-10)) ;
    pw.write('H');

    counter++;
  }

}
