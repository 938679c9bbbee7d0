package com.fenlavan.tiniconvertor;

import java.util.Vector;

/**
 * A method record: Name is the method name, Name2 its descriptor. The debug database adds the
 * method's line numbers and local variables.
 */
public class DBMethodItem extends DBItem
{
   public boolean isSynchronized;
   public Vector LineNumbers = new Vector();
   public Vector LocalVariables = new Vector();

   public DBMethodItem(String name, String descriptor, int tag)
   {
      super(name, descriptor, tag);
   }

   public void AddLineNumbers(int pc, int linenumber)
   {
      LineNumbers.addElement(new DBLineNumber(pc, linenumber));
   }

   public void AddLocalVariables(int pc, int length, String name, String descriptor, int index)
   {
      LocalVariables.addElement(new DBLocalVariable(pc, length, name, descriptor, index));
   }

   public Vector getLineNumbers()
   {
      return LineNumbers;
   }

   public Vector getLocalVariables()
   {
      return LocalVariables;
   }

   /**
    * Puts the line numbers in ascending pc order; entries with the same pc keep their order.
    */
   public void sortLineNumbersByPC()
   {
      for (int i = 1; i < LineNumbers.size(); i++)
      {
         DBLineNumber ln = (DBLineNumber) LineNumbers.elementAt(i);
         int j = i;
         while (j > 0 && ((DBLineNumber) LineNumbers.elementAt(j - 1)).PC > ln.PC)
         {
            LineNumbers.setElementAt(LineNumbers.elementAt(j - 1), j);
            j--;
         }
         LineNumbers.setElementAt(ln, j);
      }
   }
}
