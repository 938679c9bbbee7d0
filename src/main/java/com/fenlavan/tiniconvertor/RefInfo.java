/*
 * Holds the class index and NameAndType index read from a field, method or interface method ref,
 * plus the class name, member name and descriptor they lead to once copyStringsToStructures has
 * run.
 */
package com.fenlavan.tiniconvertor;

public class RefInfo 
{
   int tag;
   int classIndex;
   int nameAndTypeIndex;
   String name;
   String descriptor;
   String classname;
   
   public int classIndex()
   {
      return classIndex;
   }
   
   public String classname()
   {
      return classname;
   }
   
   /**
    * Resolves both indices through myPool; the ClassInfo and NameAndType are resolved first so
    * that their names are set before being copied.
    */
   public void copyStringsToStructures(ConstantPool myPool)
   {
      ClassInfo ci = myPool.readClassInfo(classIndex);
      ci.copyStringsToStructures(myPool);
      classname = ci.name();
   
      NameAndType nt = myPool.readNameAndType(nameAndTypeIndex);
      nt.copyStringsToStructures(myPool);
      name = nt.name();
      descriptor = nt.descriptor();
   }
   
   public String descriptor()
   {
      return descriptor;
   }
   
   public String name()
   {
      return name;
   }
   
   public int nameAndTypeIndex()
   {
      return nameAndTypeIndex;
   }
   
   public RefInfo(int t ,int c, int n)
   {
      tag = t;
      classIndex = c;
      nameAndTypeIndex = n;
   }
   
   public String toString()
   {
      return "ClassIndex: " + classIndex + ";\tNameAndTypeIndex: " + nameAndTypeIndex;
   }
}
