/*
 * Decodes a SourceFile attribute: keeps the attribute's name index and reads the first two bytes
 * of its data as an unsigned big-endian index of the source file name.
 */
package com.fenlavan.tiniconvertor;

public class SourceFileAttribute
{
   int nameIndex;
   int sourceFileIndex;
   
   public int nameIndex()
   {
      return nameIndex;
   }
   
   public int sourceFileIndex()
   {
      return sourceFileIndex;
   }
   
   public SourceFileAttribute(AttributeInfo ai)
      throws java.io.IOException
   {
      nameIndex = ai.nameIndex();
      java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(ai.data);
      java.io.DataInputStream dis = new java.io.DataInputStream(bis);
      
      // Fewer than two data bytes make readUnsignedShort throw EOFException.
      sourceFileIndex = dis.readUnsignedShort();
      
   }

}
