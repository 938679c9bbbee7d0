package com.fenlavan.tiniconvertor;

/**
 * Stores information about the type and name of a TINIConvertor.ConstantPool
 * entry of the appropriate type.
 *
 */
public class NameAndType
{

        /**
         * Fields which get read from the file
         */
  int tag;
  int nameIndex;
  int descriptorIndex;
  String name;
  String descriptor;


   /**
    * The arguments are stored in order as tag, name index and descriptor index.
    */
   public NameAndType(int t, int n, int d)
   {
      tag = t;
      nameIndex = n;
      descriptorIndex = d;
   }

   /**
    * Until this runs, name() and descriptor() return null.
    */
   public void copyStringsToStructures(ConstantPool myPool) {
     this.name = myPool.readUTF8(nameIndex);
     this.descriptor = myPool.readUTF8(descriptorIndex);
   }
   public String descriptor() {
     return descriptor;
   }
   public int descriptorIndex() {
     return descriptorIndex;
   }
   public String name() {
     return name;
   }

   public int nameIndex()
   {
     return nameIndex;
   }


   /**
    * @return String describing the contents of this NameAndType constant pool
    * entry.
    */
   public String toString()
   {
        return "NameIndex: " + nameIndex + ";\tDescriptorIndex: " + descriptorIndex;
   }
}
