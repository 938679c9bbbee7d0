/*
 * Holds one class-file constant pool entry as a tag plus raw payload bytes, decodes that payload
 * on demand, and rewrites it into a fixed-size form for the converted output. The constructor
 * reads the tag and then as many payload bytes as the tag requires, and the read methods check the
 * tag before decoding the payload big-endian. For ref, class and string entries,
 * copyStringsToStructures must run before getEntry, because it fills the classname, name and
 * descriptor fields that getEntry passes to the JiBDB lookups. writeEntry calls getEntry and
 * writes the tag in front of the resulting bytes, splitting eight-byte constants into two tagged
 * halves.
 */
package com.fenlavan.tiniconvertor;

public class PoolEntry
{
   /**
    * Constant pool tag read by the constructor; it selects which read method, encoding and length
    * rule apply.
    */
   int tag;
   /**
    * Payload bytes after the tag; for UTF8 entries the 2-byte length prefix is not kept here, only
    * the encoded characters.
    */
   byte data[];
   /**
    * Byte count of the entry as read: tag, plus the 2-byte length for UTF8, plus the payload, e.g.
    * 1 + 4 = 5 for an Integer.
    */
   short poolEntryLength;
   /**
    * Flag set by mark() and cleared by unmark(); this class only stores it.
    */
   boolean mark = false;
   /**
    * Element type codes written into byte 1 of an encoded primitive array ClassInfo, chosen by the
    * descriptor letter that follows the brackets.
    */
   static final int BOOLEANARRAY = 4;
   static final int CHARACTERARRAY = 5;
   static final int FLOATARRAY = 6;
   static final int DOUBLEARRAY = 7;
   static final int BYTEARRAY = 8;
   static final int SHORTARRAY = 9;
   static final int INTARRAY = 10;
   static final int LONGARRAY = 11;
   /**
    * Largest argument count getEntry accepts for a method ref; 31 is the biggest value the 5-bit
    * field masked with 0x1F can hold.
    */
   static final int MAXNUMARGS = 31;
   /**
    * Tag values of the JVM class-file constant pool, as checked by the constructor and the read
    * methods.
    */
   public static final int cUTF8 = 1;
   public static final int cInteger = 3;
   public static final int cFloat = 4;
   public static final int cLong = 5;
   public static final int cDouble = 6;
   public static final int cClassInfo = 7;
   public static final int cString = 8;
   public static final int cFieldRef = 9;
   public static final int cMethodRef = 10;
   public static final int cInterfaceMethodRef = 11;
   public static final int cNameAndType = 12;
   
   /**
    * Filled by copyStringsToStructures: name and descriptor of a referenced member, or the text of
    * a String entry in name; classname holds the class of a ref or ClassInfo.
    */
   String name;
   String descriptor;
   String classname;
   
   public String classname()
   {
      return classname;
   }
   
   /**
    * Resolves the indices in the payload into strings through myPool. Refs delegate to RefInfo,
    * which resolves its ClassInfo and NameAndType; ClassInfo resolves its own name; a String entry
    * decodes the UTF8 entry it points to. Other tags leave the fields untouched.
    */
   public void copyStringsToStructures(ConstantPool myPool)
   {
   
      if(tag == cFieldRef || tag == cMethodRef || tag == cInterfaceMethodRef)
      {
         RefInfo ri = readRef();
         ri.copyStringsToStructures(myPool);
         classname = ri.classname();
         name = ri.name();
         descriptor = ri.descriptor();
      }
      if(tag == cClassInfo)
      {
         ClassInfo ci = readClassInfo();
         ci.copyStringsToStructures(myPool);
         classname = ci.name();
      }
      if(tag == cString)
      {
         // Index of the UTF8 entry that holds the string's characters.
         int index = readString();
         
         PoolEntry pe = myPool.read(index);
         name = pe.readUTF8();
      
      }
   
   }
   
   
   public String descriptor()
   {
      return descriptor;
   }
   
   /**
    * Counts the leading '[' characters, e.g. "[[I" gives 2 because index 2 is the first other
    * character. Returns -1 if the string does not start with '[' or consists only of brackets; an
    * empty string makes charAt(0) throw.
    */
   public static int getArrayDimensions(String arraytype)
   {
      if(arraytype.charAt(0) != '[') return -1;
   
      for(int i=0; i < arraytype.length(); i++)
      {
         if(arraytype.charAt(i) != '[')
            return i;
      }
   
      return -1;
   }
   
   /**
    * Runs the same scan from index 1 to find the position of the element type letter; for any
    * string starting with '[' it equals getArrayDimensions, e.g. "[[Ljava/lang/String;" gives 2.
    */
   public static int getArrayTypeOffset(String arraytype)
   {
      if(arraytype.charAt(0) != '[') return -1;
   
      for(int i=1; i < arraytype.length(); i++)
      {
         if(arraytype.charAt(i) != '[')
            return i;
      }
   
      return -1;
   }
   
   /**
    * Builds the 4-byte replacement for this entry, or returns the raw payload for numeric
    * constants. Ref, ClassInfo and String entries need copyStringsToStructures first, since each
    * branch reads classname, name or descriptor and a null there fails. methodDispatchStrings is
    * the dispatch table of ClassNameString, and unmt is consulted only when a method lookup in
    * mydb fails. UTF8 and NameAndType entries fall through to the final JiBDBException.
    */
   public byte[] getEntry(JiBDB mydb, String[] methodDispatchStrings, String[] StringBlock, String ClassNameString,
                          boolean debugMessages, 
                          com.fenlavan.tiniconvertor.UserNativeMethodTable unmt)
                          throws java.lang.ClassFormatError, 
                                 com.fenlavan.tiniconvertor.DisassemblerException, 
                                 JiBDBException
   {
      
      //if we're not a special type, just return it.
      if(tag == cInteger || tag == cFloat || tag == cLong || tag == cDouble)
      {
         // Long and Double return 8 bytes and Integer and Float return 4; writeEntry relies on
         // these sizes.
         return data;
      }
       
      if(tag == cFieldRef || tag == cMethodRef || tag == cInterfaceMethodRef)
      {
         byte barr[] = new byte[4];

         
         int classtag = 0xFFFF;
         switch(tag)
         {
            case cFieldRef:
               // Bytes 0-1 carry the tag of the class mydb reports as declaring the field, high
               // byte first, so 0x0123 gives 0x01 0x23; byte 2 collects flags and byte 3 the
               // field's own tag.
               classtag = mydb.classTagDeclaredField(classname, name);
               barr[0] = (byte)((classtag >> 8) & 0xFF);
               barr[1] = (byte)(classtag & 0xFF);
               barr[2] = 0;
               // 0x40 marks a two-slot field type.
               if(FieldInfo.isDoubleSize(descriptor))
               {
                  barr[2] |= 0x40;
               }
               if(mydb.isInstanceField(classtag, name))
               {
                  barr[2] |= 0; //instance field
                  // Byte 3 keeps only the low 8 bits of the instance or static field tag.
                  classtag = mydb.instanceFieldTag(classtag, name);
                  barr[3] = (byte)classtag;
               }
               else
               {
                  barr[2] |= 0x80; //static field
                  classtag = mydb.staticFieldTag(classtag, name);
                  barr[3] = (byte)classtag;
               }
               break;
            case cMethodRef:
               barr[2] = 0;
               // Byte 2 of a method ref packs the argument count into bits 0-4 and the flags into
               // bits 6 and 7.
               int nargs = MethodInfo.calcNumberOfArgs(descriptor);
               if(nargs > MAXNUMARGS)
               {
                  throw new com.fenlavan.tiniconvertor.DisassemblerException("Nargs > " + MAXNUMARGS + ": " + nargs);
               }
               
               barr[2] |= (nargs & 0x1F);   
               
               // Native methods get no class tag; byte 0 carries the return-value flags instead,
               // and byte 3 carries the native method tag.
               if(mydb.isNative(classname, name + descriptor))
               {
   
                  barr[0] = 0;//currently zeroed 
                  barr[1] = 0;//currently zeroed 
   
                  barr[2] |= 0x80; //native method
                     
                  if(hasReturnValue(descriptor))
                  {
                     barr[0] |= 0x80; //has return value
                     if(MethodInfo.isDoubleSizeReturn(descriptor))
                     {
                        barr[0] |= 0x40; //double size return value
                     }
                  }
   
                  classtag = mydb.nativeMethodTag(classname, name, descriptor);
                  
                  barr[3] = (byte)classtag;
                  
                  if(debugMessages) DebugState.out.println("Next Ref replacement is Native.");
                     
                     
               }
               else
               {
                  try
                  {
                      // Any JiBDBException raised inside this try, including getMethodRef not
                      // finding the method, lands in the catch below.
                      classtag = mydb.classTag(classname);
   
                      barr[0] = (byte)((classtag >> 8) & 0xFF);
                      barr[1] = (byte)(classtag & 0xFF);
   
                      if(mydb.isSynchronized(classname, name + descriptor))
                         barr[2] |= 0x40; //synchronized method
                      
                      // Byte 3 is the method's index in the dispatch strings of the target class,
                      // e.g. 5 if name+descriptor is its sixth entry; the current class's table
                      // comes in as a parameter, and any other class's table is built from mydb.
                      if(ClassNameString.equals(classname))
                      {
                         //is this Ref in the same class we are processing?
                         if(debugMessages) DebugState.out.println("Ref in this class");
                           
                         classtag = getMethodRef(methodDispatchStrings, name + descriptor);
                         barr[3] = (byte)classtag;
                     }
                     else
                     {
                        //if not, find out what the method table is for
                        //the class our ref points to.
                        if(debugMessages) DebugState.out.println("Ref outside this class");
                           
                           
                        String metharr[] = mydb.buildMethodDispatchStrings(classname);
                        
                        classtag = getMethodRef(metharr, name + descriptor);
                        
                        barr[3] = (byte)classtag;
                     }
                  }
                  catch(JiBDBException e)
                  {
                     //the lookup of the class or method may have failed 
                     //because it was a user native method.
                     
                     if( unmt.isNativeMethod(name + descriptor) )
                     {
                        //if we're here we need to make a user native method tag
                        barr[0] = 0;//currently zeroed 
                        barr[1] = 0;//currently zeroed 
   
                        barr[2] |= 0x80; //native method
                           barr[0] |= 0x20; //user native index
   
                        if(hasReturnValue(descriptor))
                        {
                           barr[0] |= 0x80; //has return value
                           if(MethodInfo.isDoubleSizeReturn(descriptor))
                           {
                              barr[0] |= 0x40; //double size return value
                           }
                        }
   
                        // Byte 3 holds the low 8 bits of the method's index in unmt.
                        barr[3] = (byte)unmt.methodIndex(name + descriptor);
   
                        if(debugMessages) DebugState.out.println("Next Ref replacement is USER Native.");
                     }
                     else
                        throw e;
                  }
               }
                  
               break;
            case cInterfaceMethodRef:
               // Interface refs carry no class tag; the target is identified by a hash of class
               // name, member name and descriptor, and only the low 8 bits of that hash go into
               // byte 3.
               barr[0] = 0;
               barr[1] = 0;
               barr[2] = 0;
               int nargs1 = MethodInfo.calcNumberOfArgs(descriptor);
               if(nargs1 > MAXNUMARGS)
               {
                  throw new com.fenlavan.tiniconvertor.DisassemblerException("Nargs > " + MAXNUMARGS + ": " + nargs1);
               }
               
               barr[2] |= (nargs1 & 0x1F);   
   
   
               if(mydb.isSynchronized(classname, name + descriptor))
                         barr[2] |= 0x40; //synchronized method
   
               barr[3] = (byte)mydb.interfaceMethodHash(classname + name + descriptor);
   
               break;
            default:
               barr[0] = (byte)0xFF;
               barr[1] = (byte)0xFF;
               barr[2] = (byte)0xFF;
               barr[3] = (byte)0xFF;
               throw new com.fenlavan.tiniconvertor.DisassemblerException(
                  "PoolEntry.getEntry(): I don't understand " + tag);
         }
      
         if(debugMessages)
         {
            DebugState.out.print("Replaced Ref for: " );
            DebugState.out.print(classname + ", ");
            DebugState.out.print(name + ", ");
            DebugState.out.print(descriptor);
            DebugState.out.print(", With " + hexString(barr[0]&0xFF));
            DebugState.out.print(" " + hexString(barr[1]&0xFF));
            DebugState.out.print(" " + hexString(barr[2]&0xFF));
            DebugState.out.println(" " + hexString(barr[3]&0xFF));
         }
      
         return barr;
      
      }
      
      if(tag == cClassInfo)
      {
         byte barr[] = new byte[4];

      
         int arrayTypeOffset = 0;
         // A ClassInfo naming an array uses descriptor form; byte 2 gets 0x10 for object elements
         // or 0x20 for primitive ones, and byte 3 gets the dimension count.
         if(classname.charAt(0) == '[') // we're an array reference
         {
         
            int classtag = 0xFFFF;
         
            // A negative offset means the name is only brackets, e.g. "[[", so there is no element
            // type to encode.
            if( (arrayTypeOffset = getArrayTypeOffset(classname)) < 0)
            {
               DebugState.out.println(
                  "getEntry() found a problem with: " + classname);
               throw new com.fenlavan.tiniconvertor.DisassemblerException(
                  "getEntry() found a problem with: " + classname);
            }
            
            
            //if we're an object, get the tag of our type
            if(classname.charAt(arrayTypeOffset) == 'L')
            {
               // Strips the leading 'L' and the trailing ';', so "[[Ljava/lang/String;" with
               // offset 2 gives "java/lang/String", whose class tag fills bytes 0-1.
               String realname = 
                  classname.substring(arrayTypeOffset+1, classname.length()-1);
            
               classtag = mydb.classTag(realname);
            
               barr[2] |= 0x10; //class is object
            
               // 0x40 marks an interface element type and 0x80 a class.
               if(mydb.isInterface(realname))
               {
                  //we're an interface
                  barr[2] |= 0x40;
               }
               else
               {
                  //we're an object 
                  barr[2] |= 0x80;
               }   
               barr[0] = (byte)((classtag >> 8) & 0xFF);
               barr[1] = (byte)(classtag & 0xFF);
            }
            else // we're a primitive 
            {
               // For primitive elements byte 0 stays 0 and byte 1 holds one of the array type
               // codes, e.g. "[I" gives INTARRAY (10).
               barr[2] |= 0x20; //primitive element type
            
               switch(classname.charAt(arrayTypeOffset))
               {
                  case 'I': barr[1] = INTARRAY;
                     break;
                  case 'C': barr[1] = CHARACTERARRAY;
                     break;      
                  case 'Z': barr[1] = BOOLEANARRAY;
                     break;      
                  case 'S': barr[1] = SHORTARRAY;
                     break;      
                  case 'J': barr[1] = LONGARRAY;
                     break;      
                  case 'D': barr[1] = DOUBLEARRAY;
                     break;      
                  case 'F': barr[1] = FLOATARRAY;
                     break;      
                  case 'B': barr[1] = BYTEARRAY;
                     break;      
                  default:
                     DebugState.out.println(
                        "ModifyRef() found a problem with ClassInfo pointing to unknown arrray type " + classname);
                     throw new com.fenlavan.tiniconvertor.DisassemblerException(
                        "ModifyRef() found a problem with ClassInfo pointing to unknown arrray type " + classname);
               }
            }
         
            if(getArrayDimensions(classname) < 0)
            {
               DebugState.out.println(
                  "getEntry() found a problem (how many dimensions?) with: " + classname);
               throw new com.fenlavan.tiniconvertor.DisassemblerException(
                  "getEntry() found a problem (how many dimensions?) with: " + classname);
            }
         
            // Byte 3 is the dimension count, e.g. 2 for "[[I".
            barr[3] = (byte)getArrayDimensions(classname);
         
         }
         else
         {   /**** WE WERE CLASS INFO AFTER ALL ****/
         
            // A plain class or interface: bytes 0-1 hold its tag, byte 2 the 0x40 or 0x80 kind
            // flag, and byte 3 is 0 because there are no dimensions.
            int classtag = mydb.classTag(classname);
         
            if(mydb.isInterface(classname))
            {
               //we're an interface
               barr[2] |= 0x40;
            }
            else
            {
               //we're an object 
               barr[2] |= 0x80;
            }   
            barr[0] = (byte)((classtag >> 8) & 0xFF);
            barr[1] = (byte)(classtag & 0xFF);
         
            barr[3] = 0;
         
         }//end else we were class info
      
         if(debugMessages)
         {
            DebugState.out.print("Replaced ClassInfo for: " );
            DebugState.out.print(classname());
            if(barr.length > 2)
            {
               DebugState.out.print(", With " + hexString(barr[0]&0xFF));
               DebugState.out.print(" " + hexString(barr[1]&0xFF));
               DebugState.out.print(" " + hexString(barr[2]&0xFF));
               DebugState.out.println(" " + hexString(barr[3]&0xFF));
            }
            else
            {
               DebugState.out.print(", With " + hexString(barr[0]&0xFF));
               DebugState.out.println(" " + hexString(barr[1]&0xFF));
            }
         }
         return barr;
      
      }
      if(tag == cString)
      {
         // Searches linearly for this string's text; the position found becomes the encoded index,
         // e.g. 258 gives 0x01 0x02 in bytes 0-1. With duplicates in the block, the first match
         // wins.
         for(int i=0; i < StringBlock.length; i++)
         {
            if(StringBlock[i].equals(name()))
            {
               byte barr[] = new byte[4];
               //index into the string block
               barr[0] = (byte)((i >> 8) & 0xFF);
               barr[1] = (byte)(i & 0xFF);
               barr[2] = 0;//unused for now
               barr[3] = 0;//unused for now
            
               if(debugMessages)
               {
                  DebugState.out.print("Replaced String reference for: " +name());
                  DebugState.out.print(", with: " + hexString(barr[0]&0xFF));
                  DebugState.out.println(" " + hexString(barr[1]&0xFF));
               }
            
               return barr;
            }
         
         }
      
         // Every String constant must appear in StringBlock; a missing one aborts with
         // ClassFormatError.
         throw new ClassFormatError("String not found in String Block: " + name());
      
      }
      
      throw new JiBDBException("Found unknown constant pool reference tag: " +tag);
   }
   
   /**
    * Returns the first index whose entry equals methdes, i.e. name plus descriptor such as
    * "foo(I)V". An absent method throws JiBDBException, which getEntry may catch in order to try
    * the user native table.
    */
   int getMethodRef(String[] methodarr, String methdes)
      throws JiBDBException
   {
   
      for(int i=0; i < methodarr.length; i++)
      {
         if(methdes.equals(methodarr[i])) return i;
      }
      
      throw new JiBDBException("getMethodRef() failed for " + methdes);
   }
   
   /**
    * Size of the entry as writeEntry emits it: the tag plus 4 bytes, or for Long and Double two
    * tagged 4-byte halves, 10 bytes in all.
    */
   public int getModifiedLength()
   {
      if(tag == cDouble || tag == cLong)
      {
         return 10;
      }
      else
      {
         return 5;
      }
   }
   
   /**
    * Recomputes the class-file size from the current payload, e.g. a UTF8 entry of 3 bytes gives 1
    * + 2 + 3 = 6.
    */
   public int getPoolEntryLength()
   {
      int length = 0;
      length += 1; //tag
      switch (tag)
      {
         case cUTF8 : //tag + structure length row(2) + length
            length += 2;
            length += data.length;
            break;
         default :
            length += data.length;
            break;
      }
      return length;
   }
   
   /**
    * Looks at the character after the last ')' of a method descriptor: "(I)V" gives false and
    * "(I)J" gives true. A descriptor without ')' gives false.
    */
   public boolean hasReturnValue(String descriptor)
   {
      int i = descriptor.lastIndexOf(')');
   
      if(i < 0)
         return false;
   
      if(descriptor.charAt(i+1) == 'V')
         return false;
   
      return true;
   }
   
   /**
    * Masks the value to one byte and pads it to two lower-case hex digits, e.g. 10 gives "0a" and
    * 255 gives "ff".
    */
   public String hexString(int value)
   { 
      value &= 0xFF;
      
      if(value < 16)
      {
         return "0" + Integer.toHexString(value);
      }
      else
      {
         return Integer.toHexString(value);
      }
   } 
   
   public boolean isMark()
   {
      return mark;
   }
   
   public void mark()
   {
      mark = true;
   }
   
   public String name()
   {
      return name;
   }

   /**
    * Returns a copy of the UTF8 payload, so callers can change it without altering this entry.
    */
   public byte[] readArray()
      throws java.lang.ClassFormatError
   {
      if(tag != cUTF8 )
      {
         throw new java.lang.ClassFormatError("readArray(): This is not a UTF8 string ");
      }
      byte b[] = new byte[data.length];
      for (int i = 0; i < data.length; i++)
      {
         b[i] = data[i];
      }
      return b;
   }
   
   public ClassInfo readClassInfo()
   {
      if(tag != cClassInfo )
      {
         throw new java.lang.ClassFormatError("This is not a ClassInfoStructure");
      }
      // Two payload bytes form the big-endian index of the class name; & 0xff stops sign
      // extension, so 0x01 0x82 gives 386 rather than a negative value.
      return new ClassInfo(tag, ((data[0] & 0xff) << 8) | (data[1] & 0xff));
   }
   
   public double readDouble()
      throws java.lang.ClassFormatError
   {
      if(tag != cDouble )
      {
         throw new java.lang.ClassFormatError("This is not a double");
      }
      long bits;
      // Assembles eight payload bytes big-endian into IEEE 754 bits; each byte is masked before
      // widening to long, so a set high bit does not fill the upper bits with ones.
      bits = ((long)(data[0] & 0xff)<<56) |
             ((long)(data[1] & 0xff)<<48) |
             ((long)(data[2] & 0xff)<<40) |
             ((long)(data[3] & 0xff)<<32) |
             ((long)(data[4] & 0xff)<<24) |
             ((long)(data[5] & 0xff)<<16) |
             ((long)(data[6] & 0xff)<<8)  |
             ((long)(data[7] & 0xff));
      return Double.longBitsToDouble(bits);
   }
   
   public RefInfo readFieldRef()
   {
      if(tag != cFieldRef )
      {
         throw new java.lang.ClassFormatError("This is not a FieldRefStructure");
      }
      return new RefInfo(tag, ((data[0] & 0xff) << 8) | (data[1] & 0xff), ((data[2] & 0xff) << 8) | (data[3] & 0xff));
   }
   
   public float readFloat()
      throws java.lang.ClassFormatError
   {
      if(tag != cFloat )
      {
         throw new java.lang.ClassFormatError("This is not a float");
      }
      int bits;
      // Same big-endian assembly as readInteger, then reinterpreted as IEEE 754 float bits.
      bits = ((data[0] & 0xff)<<24) | ((data[1] & 0xff)<<16) | ((data[2] & 0xff)<<8) | (data[3] & 0xff);
      return Float.intBitsToFloat(bits);
   }
   
   public int readInteger()
      throws java.lang.ClassFormatError
   {
      if(tag != cInteger )
      {
         throw new java.lang.ClassFormatError("This is not an integer.");
      }
      // Big-endian int, e.g. 00 00 01 00 gives 256.
      return (((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | ((data[3] & 0xff)));
   }
   
   public RefInfo readInterfaceMethodRef()
   {
      if(tag != cInterfaceMethodRef )
      {
         throw new java.lang.ClassFormatError("This is not an InterfaceMethodRef");
      }
      return new RefInfo(tag, ((data[0] & 0xff) << 8) | (data[1] & 0xff), ((data[2] & 0xff) << 8) | (data[3] & 0xff));
   }
   
   public long readLong()
      throws java.lang.ClassFormatError
   {
      if(tag != cLong )
      {
         throw new java.lang.ClassFormatError("This is not a long.");
      }
      return ( ((long)(data[0] & 0xff) << 56) |
         ((long)(data[1] & 0xff) << 48) |
         ((long)(data[2] & 0xff) << 40) |
         ((long)(data[3] & 0xff) << 32) |
         ((long)(data[4] & 0xff) << 24) |
         ((long)(data[5] & 0xff) << 16) |
         ((long)(data[6] & 0xff) << 8)  |
         ((long)(data[7] & 0xff)) );
   }
   
   public RefInfo readMethodRef()
   {
      if(tag != cMethodRef )
      {
         throw new java.lang.ClassFormatError("This is not a methodRef");
      }
      return new RefInfo(tag, ((data[0] & 0xff) << 8) | (data[1] & 0xff), ((data[2] & 0xff) << 8) | (data[3] & 0xff));
   }
   
   public NameAndType readNameAndType()
   {
      if(tag != cNameAndType )
      {
         throw new java.lang.ClassFormatError("This is not a Name and Type structure");
      }
      return new NameAndType(tag, ((data[0] & 0xff) << 8) | (data[1] & 0xff), ((data[2] & 0xff) << 8) | (data[3] & 0xff));
   }
   
   public RefInfo readRef()
      throws java.lang.ClassFormatError
   {
      if(tag != cFieldRef && tag != cMethodRef && tag != cInterfaceMethodRef )
      {
         throw new java.lang.ClassFormatError("This is not a RefStructure");
      }
      // Bytes 0-1 hold the class index and bytes 2-3 the NameAndType index, both big-endian.
      return new RefInfo(tag, ((data[0] & 0xff) << 8) | (data[1] & 0xff), ((data[2] & 0xff) << 8) | (data[3] & 0xff));
   }
   
   public int readString()
      throws java.lang.ClassFormatError
   {
      if(tag != cString )
      {
         throw new java.lang.ClassFormatError("This is not a String");
      }
      return ((data[0] & 0xff) << 8) | (data[1] & 0xff);
   }
   
   public String readUTF8()
      throws java.lang.ClassFormatError
   {
      if(tag != cUTF8 )
      {
         throw new java.lang.ClassFormatError("This is not a UTF8 string ");
      }
      try
      {
         int len = data.length;
         // DataInputStream.readUTF expects a 2-byte length before the modified UTF-8 bytes, so the
         // prefix dropped by the constructor is rebuilt from data.length, e.g. 3 bytes give 00 03.
         byte[] newdata = new byte[len + 2];
         newdata[0] = (byte)(len >>> 8);
         newdata[1] = (byte)(len);
         System.arraycopy(data, 0, newdata, 2, data.length);
         java.io.ByteArrayInputStream bis = new java.io.ByteArrayInputStream(newdata);
         java.io.DataInputStream dis = new java.io.DataInputStream(bis);
         return dis.readUTF();
      }
      catch  (java.io.IOException e)
      {
         // Malformed modified UTF-8 raises UTFDataFormatException, an IOException, which is
         // reported here as ClassFormatError.
         throw new ClassFormatError(e + " Bad UTF8 string");
      }
   }
   
   public int tag()
   {
      return tag;
   }
   
   /**
    * Reads one entry from the current stream position: one tag byte, then for UTF8 a 2-byte length
    * and that many bytes, otherwise a fixed 4, 8 or 2 bytes set by the tag. An unknown tag throws
    * ClassFormatError after only the tag has been consumed, and a stream that ends early makes
    * readFully throw EOFException.
    */
   public PoolEntry(java.io.DataInputStream dis)
      throws java.io.IOException
   {
         int bytesToRead;
      
         tag = dis.readUnsignedByte();
         poolEntryLength += 1;//tag
         
                 switch (tag)
                 {
                    case cUTF8 : //tag + structure length row(2) + length
                       // The length is read but not stored in data; readUTF8 rebuilds it.
                       bytesToRead = dis.readUnsignedShort();
                       poolEntryLength += 2;
                       break;
                    case cInteger :
                    case cFloat :
                    case cFieldRef :
                    case cMethodRef :
                    case cInterfaceMethodRef :
                    case cNameAndType :
                       bytesToRead = 4;
                       break;
                     case cLong :
                     case cDouble :
                        bytesToRead = 8;
                        break;
                    case (cClassInfo) :
                    case (cString) :
                       bytesToRead = 2;
                       break;
                    default :
                         throw new ClassFormatError("Unrecognized Constant Type " +  tag);
                       
                 }
                 data = new byte[bytesToRead];
                 poolEntryLength += bytesToRead;
                 dis.readFully(data);
         }
         
   /**
    * Decodes the payload through the matching read method; a String entry prints its UTF8 index,
    * not its text.
    */
   public String toString()
   {
       switch (tag)
                 {
                    case cUTF8 :
                       return  "UTF8               " + String.valueOf(readUTF8());
                    case cInteger :
                       return  "int                " + String.valueOf(readInteger());
                    case cFloat :
                       return  "float              " + String.valueOf(readFloat());
                    case cLong :
                       return  "long               " + String.valueOf(readLong());
                    case cDouble :
                       return  "double             " + String.valueOf(readDouble());
                    case cFieldRef :
                       return  "FieldRef           " + String.valueOf(readFieldRef());
                    case cMethodRef :
                       return  "MethodRef          " + String.valueOf(readMethodRef());
                    case cInterfaceMethodRef :
                       return  "InterfaceMethodRef " + String.valueOf(readInterfaceMethodRef());
                    case cNameAndType :
                       return  "NameAndType        " + String.valueOf(readNameAndType());
                    case cClassInfo :
                       return  "ClassInfo          " + String.valueOf(readClassInfo());
                    case (cString) :
                       return  "String             " + String.valueOf(readString());
                    default :
                       throw new ClassFormatError("Unrecognized Constant Type");
                    }
           }
         
   public void unmark()
   {
      mark = false;
   }
   
   /**
    * Replaces the payload with a copy of arr and sets the length as tag, 2-byte prefix and
    * payload, e.g. 10 bytes give 13.
    */
   public void writeArray(byte[] arr)
   {
      if(tag != cUTF8 && tag != cFieldRef && tag != cMethodRef && tag != cInterfaceMethodRef &&
         tag != cClassInfo)
      {
         throw new ClassFormatError("writeArray(): This is not a UTF8 string or Ref");
      }
      poolEntryLength = (short)(3 + arr.length);
      data = new byte[arr.length];
      for (int i = 0; i < arr.length; i++)
      {
         data[i] = arr[i];
      }
   }
   
   /**
    * Writes the tag and the bytes from getEntry, and returns the count written. Long and Double
    * have their 8 bytes split as tag, bytes 0-3, tag, bytes 4-7, giving the 10 that
    * getModifiedLength predicts; every other tag writes the tag plus the array, 5 bytes for the
    * 4-byte forms.
    */
   public int writeEntry(java.io.DataOutputStream dos, JiBDB mydb, String[] methdisp, 
                         String[] StringBlock, String classname, boolean debug, 
                          com.fenlavan.tiniconvertor.UserNativeMethodTable unmt)
                         throws java.io.IOException, 
                                com.fenlavan.tiniconvertor.DisassemblerException,
                                JiBDBException
   {
      int byteswritten = 0;
      byte[] arr = getEntry(mydb, methdisp, StringBlock, classname, debug, unmt);
   
      switch(tag)
      {
         case cDouble:
         case cLong:
            //write 1st half
            dos.write(tag);
            byteswritten += 1;
            dos.write(arr, 0, 4);
            dos.write(tag);
            byteswritten += 1;
            //write 2nd half 
            dos.write(arr, 4, 4);
               byteswritten += arr.length;
            break;
         default:
            dos.write(tag);
            byteswritten += 1;
            dos.write(arr);
            byteswritten += arr.length;
            break;
      }
      return byteswritten;
   }
         
   public void writeUTF8(String str)
      throws java.lang.ClassFormatError
   {
      if(tag != cUTF8 )
      {
         throw new java.lang.ClassFormatError("This is not a UTF8 string ");
      }
      // Modified UTF-8, as readUTF8 decodes it: writeUTF's 2-byte length prefix is dropped.
      try
      {
         java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
         new java.io.DataOutputStream(bos).writeUTF(str);
         // "abc" yields 5 bytes, of which data keeps the last 3; a string that encodes to more
         // than 65535 bytes makes writeUTF throw, which is reported as ClassFormatError.
         data = new byte[bos.size() - 2];
         System.arraycopy(bos.toByteArray(), 2, data, 0, data.length);
      }
      catch  (java.io.IOException e)
      {
         throw new ClassFormatError(e + " Bad UTF8 string");
      }
   }
         
}//end class PoolEntry
