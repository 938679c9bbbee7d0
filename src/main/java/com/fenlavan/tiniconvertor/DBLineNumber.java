package com.fenlavan.tiniconvertor;

/**
 * A LineNumberTable entry: the source line that starts at a pc.
 */
public class DBLineNumber
{
   public int PC;
   public int LineNumber;

   public DBLineNumber(int pc, int linenumber)
   {
      PC = pc;
      LineNumber = linenumber;
   }
}
