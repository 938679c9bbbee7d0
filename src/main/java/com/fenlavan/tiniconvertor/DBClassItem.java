/*
 * Builds one class record in add order and answers lookups on it. The Add methods either take an
 * explicit tag or derive one: fields from the running slot counters, methods and interfaces from
 * their list position. Lookups scan a list in order: by name (optionally with descriptor), by tag,
 * or by the joined name-and-descriptor string. Name and tag lookups throw JiBDBException when
 * nothing matches; findNameDesc returns null, so isNative and isSynchronized answer false instead
 * of failing. methodStrings gives the dispatch order: Methods first, then NativeMethods.
 */
package com.fenlavan.tiniconvertor;

import java.util.Vector;

/**
 * A class record of the API and debug databases: the class and superclass names, the class tag,
 * and the class's fields, methods, native methods and interfaces, each list in the order added.
 * Fields and methods are kept as name, descriptor and tag; interfaces as name, null field and tag.
 */
public class DBClassItem
{
   String Name;
   String SuperClass;
   int Tag;
   String SourceFileName;

   Vector InstanceFields = new Vector();
   Vector StaticFields = new Vector();
   Vector Methods = new Vector();
   Vector NativeMethods = new Vector();
   Vector Interfaces = new Vector();

   /**
    * The next free field slot of each kind; a long or double takes two.
    */
   int nextInstanceFieldTag;
   int nextStaticFieldTag;

   /**
    * Held only for callers through its accessors; nothing here fills it from methodStrings or
    * clears it when methods are added later.
    */
   String[] cachedMethodDispatchStrings;

   public DBClassItem(String name, String superclass, int tag)
   {
      // The source file name stays null until setSourceFileName is called.
      this(name, superclass, tag, null);
   }

   public DBClassItem(String name, String superclass, int tag, String sourceFile)
   {
      Name = name;
      SuperClass = superclass;
      Tag = tag;
      SourceFileName = sourceFile;
   }

   public void AddInstanceField(String name, String descriptor, boolean doubleSize)
   {
      // The field gets the counter's current value, and the counter then advances past its slots;
      // adding int a, long b, int c in that order gives tags 0, 1 and 3, and the counter ends at
      // 4.
      AddInstanceField(name, descriptor, nextInstanceFieldTag);
      nextInstanceFieldTag += doubleSize ? 2 : 1;
   }

   public void AddInstanceField(String name, String descriptor, int tag)
   {
      InstanceFields.addElement(new DBItem(name, descriptor, tag));
   }

   public void AddStaticField(String name, String descriptor, boolean doubleSize)
   {
      // Static slots are counted apart from instance slots, so the first static field gets tag 0
      // even if instance fields exist.
      AddStaticField(name, descriptor, nextStaticFieldTag);
      nextStaticFieldTag += doubleSize ? 2 : 1;
   }

   public void AddStaticField(String name, String descriptor, int tag)
   {
      StaticFields.addElement(new DBItem(name, descriptor, tag));
   }

   public void AddMethod(String name, String descriptor, boolean isSynchronized)
   {
      // The tag is the method's position in Methods when added, so the third method added this way
      // gets tag 2.
      AddMethod(name, descriptor, Methods.size(), isSynchronized);
   }

   public void AddMethod(String name, String descriptor, int tag)
   {
      // An explicitly tagged method is recorded as not synchronized.
      AddMethod(name, descriptor, tag, false);
   }

   public void AddMethod(String name, String descriptor, int tag, boolean isSynchronized)
   {
      DBMethodItem item = new DBMethodItem(name, descriptor, tag);
      item.isSynchronized = isSynchronized;
      Methods.addElement(item);
   }

   public void AddNativeMethod(String name, String descriptor, int tag)
   {
      // Native methods keep no synchronized flag; isSynchronized searches Methods only, so it
      // returns false for any native.
      NativeMethods.addElement(new DBMethodItem(name, descriptor, tag));
   }

   public void AddInterface(String name)
   {
      // As with methods, the tag is the interface's position in the list at the time it is added.
      AddInterface(name, Interfaces.size());
   }

   public void AddInterface(String name, int tag)
   {
      // Storing JiBDebugDB.DBNullField as the second name gives interface records the same name,
      // field and tag shape as the other lists.
      Interfaces.addElement(new DBItem(name, JiBDebugDB.DBNullField, tag));
   }

   public String getName()
   {
      return Name;
   }

   public String getSuperClass()
   {
      return SuperClass;
   }

   public int getTag()
   {
      return Tag;
   }

   public void setTag(int tag)
   {
      Tag = tag;
   }

   public String getSourceFileName()
   {
      return SourceFileName;
   }

   public void setSourceFileName(String sourceFile)
   {
      SourceFileName = sourceFile;
   }

   public Vector getInstanceFieldsVector()
   {
      return InstanceFields;
   }

   public Vector getStaticFieldsVector()
   {
      return StaticFields;
   }

   public Vector getMethodsVector()
   {
      return Methods;
   }

   public Vector getNativeMethodsVector()
   {
      return NativeMethods;
   }

   public Vector getInterfacesVector()
   {
      return Interfaces;
   }

   public String[] getCachedMethodDispatchStrings()
   {
      return cachedMethodDispatchStrings;
   }

   public void setCachedMethodDispatchStrings(String[] strings)
   {
      cachedMethodDispatchStrings = strings;
   }

   /**
    * Name and descriptor of every method, then of every native method: natives take dispatch
    * slots too.
    */
   public String[] methodStrings()
   {
      String[] strings = new String[Methods.size() + NativeMethods.size()];
      for (int i = 0; i < strings.length; i++)
      {
         // Indexes past the end of Methods map into NativeMethods: with 3 methods and 2 natives, i
         // = 3 gives native 0 and i = 4 gives native 1.
         DBItem item = (DBItem) (i < Methods.size() ? Methods.elementAt(i)
            : NativeMethods.elementAt(i - Methods.size()));
         // Name and descriptor are joined with no separator, e.g. "run" + "()V" gives "run()V",
         // the same key findNameDesc compares against.
         strings[i] = item.Name + item.Name2;
      }
      return strings;
   }

   public String[] interfaceStrings()
   {
      String[] strings = new String[Interfaces.size()];
      for (int i = 0; i < strings.length; i++)
      {
         strings[i] = ((DBItem) Interfaces.elementAt(i)).Name;
      }
      return strings;
   }

   public int getInstanceFieldTag(String name) throws JiBDBException
   {
      // With a null descriptor the first field of that name matches, whatever its type.
      return find(InstanceFields, name, null, "Instance field").Tag;
   }

   public int getStaticFieldTag(String name) throws JiBDBException
   {
      return find(StaticFields, name, null, "Static field").Tag;
   }

   public int getMethodTag(String name, String descriptor) throws JiBDBException
   {
      return find(Methods, name, descriptor, "Method").Tag;
   }

   public int nativeMethodTag(String name, String descriptor) throws JiBDBException
   {
      return find(NativeMethods, name, descriptor, "Native method").Tag;
   }

   public int interfaceTag(String name) throws JiBDBException
   {
      return find(Interfaces, name, null, "Interface").Tag;
   }

   public String instanceFieldNameFromNumber(int tag) throws JiBDBException
   {
      // A reverse lookup by tag; the first record holding the tag wins, and a missing tag throws
      // rather than returning null.
      return find(InstanceFields, tag, "Instance field").Name;
   }

   public String instanceFieldDescriptorFromNumber(int tag) throws JiBDBException
   {
      return find(InstanceFields, tag, "Instance field").Name2;
   }

   public String staticFieldNameFromNumber(int tag) throws JiBDBException
   {
      return find(StaticFields, tag, "Static field").Name;
   }

   public String staticFieldDescriptorFromNumber(int tag) throws JiBDBException
   {
      return find(StaticFields, tag, "Static field").Name2;
   }

   public boolean isNative(String namedesc)
   {
      return findNameDesc(NativeMethods, namedesc) != null;
   }

   public boolean isSynchronized(String namedesc)
   {
      DBMethodItem item = (DBMethodItem) findNameDesc(Methods, namedesc);
      // False both when the method is absent and when it was added without the synchronized flag.
      return item != null && item.isSynchronized;
   }

   /**
    * The first record with this name, and with this descriptor unless it is null.
    */
   private DBItem find(Vector items, String name, String descriptor, String what)
      throws JiBDBException
   {
      for (int i = 0; i < items.size(); i++)
      {
         DBItem item = (DBItem) items.elementAt(i);
         if (item.Name.equals(name) && (descriptor == null || descriptor.equals(item.Name2)))
            return item;
      }
      // The message shows the name with the descriptor appended, e.g. Method "run()V" not found in
      // class Foo.
      throw new JiBDBException(what + " \"" + name + (descriptor == null ? "" : descriptor)
         + "\" not found in class " + Name);
   }

   private DBItem find(Vector items, int tag, String what) throws JiBDBException
   {
      for (int i = 0; i < items.size(); i++)
      {
         DBItem item = (DBItem) items.elementAt(i);
         if (item.Tag == tag)
            return item;
      }
      throw new JiBDBException(what + " number " + tag + " not found in class " + Name);
   }

   private DBItem findNameDesc(Vector items, String namedesc)
   {
      for (int i = 0; i < items.size(); i++)
      {
         DBItem item = (DBItem) items.elementAt(i);
         if ((item.Name + item.Name2).equals(namedesc))
            return item;
      }
      // Returning null rather than throwing lets isNative and isSynchronized treat an unknown
      // method as false.
      return null;
   }
}
