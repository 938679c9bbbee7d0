/*
 * Reads a class file's constant pool from a stream into an array of PoolEntry objects, indexed as
 * in the class file with slot 0 unused. Every other method forwards reads, writes or marks to the
 * entry at the given index. getLength sums every entry's length plus the two-byte count.
 * getModifiedLength sums only the marked entries. Each walk skips the slot after a long or double,
 * because such an entry takes two indices.
 */
package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ConstantPool
{
  PoolEntry[] thePool;
  short poolLength;
  static String lineSeparator;

  public ConstantPool(DataInputStream dis) throws IOException
  {
    // This count is one more than the highest index; entries fill slots 1 to length-1.
    int length = dis.readUnsignedShort();
    // Starts at 2 for the count field itself, then adds each entry's byte length.
    poolLength+=2;
    thePool = new PoolEntry[length];
    for(int i=1; i<length; i++)
    {
      thePool[i] = new PoolEntry(dis);
      poolLength += thePool[i].getPoolEntryLength();
      // Skipping here leaves the slot after a long or double null, so read returns null for that
      // index.
      if ((thePool[i].tag == PoolEntry.cDouble)||(thePool[i].tag == PoolEntry.cLong)) i++;
    }
  }

  public int getLength()
  {
    // Matches poolLength computed while reading. getModifiedLength, below, starts at 0 and leaves
    // out the count field.
    int returnval = 2;
    for(int i=1; i<thePool.length; i++)
    {
      returnval += thePool[i].getPoolEntryLength();
      if ((thePool[i].tag == PoolEntry.cDouble)||(thePool[i].tag == PoolEntry.cLong)) i++;
    }
    return returnval;
  }

  public int getModifiedLength()
  {
    int returnval = 0;
    for(int i=1; i<thePool.length; i++)
    {
      if (thePool[i].isMark())
        returnval += thePool[i].getModifiedLength();

      if ((thePool[i].tag == PoolEntry.cDouble)||(thePool[i].tag == PoolEntry.cLong)) i++;
    }
    return returnval;
  }

  public int howMany()
  {
    // This is the file's count, so it includes slot 0 and any null slots after longs and doubles.
    return thePool.length;
  }

  public boolean isMark(int i)
  {
    return thePool[i].isMark();
  }

  public void mark(int i)
  {
    thePool[i].mark();
  }
  public PoolEntry read(int i)
  {
    return thePool[i];
  }
  public byte[] readArray(int i)
  {
    return thePool[i].readArray();
  }
  public ClassInfo readClassInfo(int i)
  {
    return thePool[i].readClassInfo();
  }
  public int readInteger(int i)
  {
    return thePool[i].readInteger();
  }
  public RefInfo readInterfaceMethodRef(int i)
  {
    return thePool[i].readInterfaceMethodRef();
  }
  public RefInfo readMethodRef(int i)
  {
    return thePool[i].readMethodRef();
  }
  public NameAndType readNameAndType(int i)
  {
    return thePool[i].readNameAndType();
  }
  public String readUTF8(int i)
  {
    return thePool[i].readUTF8();
  }
  public String toString()
  {
    String result = "";
    // The separator is looked up on first use and cached in the static field for later calls.
    if (lineSeparator == null) lineSeparator = System.getProperty("line.separator");
    for(int i=1; i<thePool.length; i++)
    {
      result += i + ":  " + thePool[i].toString() + lineSeparator;
      if ((thePool[i].tag == PoolEntry.cDouble)||(thePool[i].tag == PoolEntry.cLong)) i++;
    }

    return result;
  }

  public void unmark(int i)
  {
    thePool[i].unmark();
  }
  public void writeArray(int i, byte[] arr)
  {
    thePool[i].writeArray(arr);
  }
  public int writeEntry(int i, DataOutputStream dos, JiBDB mydb, String[] methdisp, String[] StringBlock, String classname, boolean debug, UserNativeMethodTable unmt) throws IOException, DisassemblerException, JiBDBException
  {
    return thePool[i].writeEntry(dos, mydb, methdisp, StringBlock, classname, debug, unmt);
  }
  public void writeUTF8(int i, String str)
  {
    thePool[i].writeUTF8(str);
  }



}
