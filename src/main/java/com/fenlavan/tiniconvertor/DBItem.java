package com.fenlavan.tiniconvertor;

/**
 * One database record: up to three names and a tag. What the names hold depends on the list the
 * record is in, e.g. a field's name and descriptor, or a class name and its superclass.
 */
public class DBItem
{
   public String Name;
   public String Name2;
   public String Name3;
   public int Tag;

   public DBItem(String name, String name2, int tag)
   {
      this(name, name2, null, tag);
   }

   public DBItem(String name, String name2, String name3, int tag)
   {
      Name = name;
      Name2 = name2;
      Name3 = name3;
      Tag = tag;
   }
}
