package com.fenlavan.tiniconvertor;

/**
 * A LocalVariableTable entry: the variable in slot Index is live from PC for Length bytes.
 */
public class DBLocalVariable
{
   public int PC;
   public int Length;
   public String Name;
   public String Descriptor;
   public int Index;

   public DBLocalVariable(int pc, int length, String name, String descriptor, int index)
   {
      PC = pc;
      Length = length;
      Name = name;
      Descriptor = descriptor;
      Index = index;
   }
}
