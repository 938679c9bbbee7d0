/*
 * Holds a constant-pool class entry: its tag, its name's pool index, and the name string that
 * copyStringsToStructures looks up.
 */
package com.fenlavan.tiniconvertor;

public class ClassInfo
{
  int tag;
  int nameIndex;
  String name;

  public ClassInfo(int t, int n)
  {
    tag = t;
    nameIndex = n;
  }

  public void copyStringsToStructures(ConstantPool myPool)
  {
    name = myPool.readUTF8(nameIndex);
  }

  public int getLength()
  {
    // One tag byte plus a two-byte name index.
    return 3;
  }

  public String name()
  {
    return name;
  }

  public int nameIndex()
  {
    return nameIndex;
  }

  public String toString()
  {
    return String.valueOf(nameIndex);
  }
}
