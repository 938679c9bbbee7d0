package com.fenlavan.tiniconvertor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The Exceptions attribute of a method: a u2 count followed by that many u2 pool indexes of the
 * classes the method declares it throws.
 */
public class ExceptionsAttribute
{
   int[] indexes;

   public ExceptionsAttribute(AttributeInfo ai)
      throws IOException
   {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ai.data));

      indexes = new int[dis.readUnsignedShort()];
      for (int i = 0; i < indexes.length; i++)
      {
         indexes[i] = dis.readUnsignedShort();
      }
   }

   public int getIndex(int i)
   {
      return indexes[i];
   }

   public int howMany()
   {
      return indexes.length;
   }
}
