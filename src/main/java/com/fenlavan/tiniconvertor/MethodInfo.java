package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Class to store information about Methods in ClassFiles.
 */
public class MethodInfo
{

  /**
   * Fields which get read from the file
   */
  int nameIndex;
  int descriptorIndex;
  int accessflags;
  AttributeInfo [] attributes;

  private String name;
  private String descriptor;

  int numberOfArgs;
  /**
   * Byte offsets from the start of this method structure, set while reading. They stay 0 when the
   * attribute is absent, and when it appears more than once the last one wins.
   */
  int CodeOffset;
  int ExceptionOffset;

  /**
   * The length of this method structure: 8 header bytes plus the lengths
   * of all its attributes.
   */
  int methodInfoLength;

  /**
   * Filled from the last Code attribute by copyStringsToStructures and handed to each Code
   * attribute by writeEntry. It is null until then.
   */
  String [] ExceptionTableClassNames;

  //access flags
  public static final int cPublic = 0x0001;
  public static final int cPrivate = 0x0002;
  public static final int cProtected = 0x0004;
  public static final int cStatic = 0x0008;
  public static final int cFinal = 0x0010;
  public static final int cSynchronized = 0x0020;
  public static final int cNative = 0x0100;
  public static final int cAbstract = 0x0400;


  /**
   * Fills up an object with information about a method in a ClassFile.
   *
   * @param dis is passed the DataInputStream which can be used to read from
   * the file. This object should be positioned at the beginning of a
   * method entry in the methods array (i.e., its access_flags field).
   * @param thePool is a pointer at the ConstantPool information for this file.
   * This is needed so that any attributes can get the appropriate needed info.
   */
   public MethodInfo(DataInputStream dis, ConstantPool thePool)
        throws IOException
  {
    // The four unsigned shorts are read in class file order: access_flags, name_index,
    // descriptor_index, attributes_count.
    accessflags = dis.readUnsignedShort();
    nameIndex = dis.readUnsignedShort();
    descriptorIndex = dis.readUnsignedShort();

    attributes = new AttributeInfo[dis.readUnsignedShort()];
    // Starts at 8 to cover those four 2-byte header fields, so the offsets below count from the
    // start of the method structure.
    methodInfoLength = 8;
    String attrname;
    for (int i=0; i < attributes.length; i++)
    {
      attributes[i] = new AttributeInfo(dis);
      attrname = thePool.readUTF8(attributes[i].nameIndex);
      if(attrname.equals("Code") == true)
      {
         // Recorded before this attribute's length is added, so it points at the attribute's own
         // start. For example, it is 8 when Code is the first attribute.
         CodeOffset = methodInfoLength;
      }
      if(attrname.equals("Exceptions")==true)
      {
        ExceptionOffset = methodInfoLength;
      }
      methodInfoLength += attributes[i].getAttributeLength();
    }
  }

  /**
   * If this MethodInfo has a CodeAttribute associated with it, AND that
   * CodeAttribute has a LineNumberTable, then this method adds every line
   * number listed in the LineNumberTable as tap points for this method.
   *
   * @param item is a DBMethodItem that this method adds tap points to
   * @param thePool is a pointer at the ConstantPool information for this file.
   */
  public void addLineNumberTable(DBMethodItem item,ConstantPool thePool){

    CodeAttribute ca;

    for(int i=0;i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
	// A conversion failure is only logged, and the remaining attributes are still tried.
	try {
	  ca = new CodeAttribute(attributes[i]);
	  ca.addLineNumberTable(item,thePool);
	} catch(IOException e) {
	  DebugState.out.println(
	    "Problem converting to CodeAttribute " + 
	    e.toString());
	}
      }
    }
  }

  /**
   * Adds LocalVariableTable from all the CodeAttributes associated with this
   * MethodInfo to the DBMethodItem described in item.
   *
   * @param item is a DBMethodItem to which the LocalVariableTables from all
   * CodeAttributes for this method nodes are added
   * @param thePool is a ConstantPool where the names of the Strings in the
   * LocalVariableTable are obtained.
   */
  public void addLocalVariableTable(DBMethodItem item,ConstantPool thePool){

    CodeAttribute ca;

    for(int i=0;i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
	try {
	  ca = new CodeAttribute(attributes[i]);
	  ca.addLocalVariableTable(item,thePool);
	} catch(IOException e) {
	  DebugState.out.println(
	    "Problem converting to CodeAttribute " + 
	    e.toString());
	}
      }
    }
  }

  /**
   * Static method to calculate, in advance, the number of arguments that
   * a method with the descriptor given in String descriptor takes. A reference
   * counts as one argument, while longs and doubles count as two arguments
   * each.
   *
   *@param descriptor is a String describing the method's arguments.
   *@return the number of arguments that the method takes.
   */
  public static int calcNumberOfArgs( String descriptor )
  {
    int i,numberOfArgs;


    // A descriptor without '(' is treated as taking no arguments.
    i = descriptor.indexOf('(');
    numberOfArgs = 0;
    if( i < 0 )
      return 0;
    i++;

    // Scanning stops at the last ')', so the return type is never counted. For example,
    // (IJLjava/lang/String;[[D)V gives 1+2+1+1 = 5.
    while( i < descriptor.length() && i < descriptor.lastIndexOf(')') )
    {
      switch( descriptor.charAt(i) )
      {
        case 'B' : //byte
        case 'C' : // char
        case 'F' : // float
        case 'I' : // int
        case 'S' : // short
        case 'Z' : // boolean
          numberOfArgs++;
          break;
        case 'D' : //double
        case 'J' : // long
          numberOfArgs+=2;
          break;
        case 'L' : // object ref
          numberOfArgs++;
          // Jumps to the ';' so the class name is skipped, and the i++ below steps past it. A
          // missing ';' ends the scan.
          i = descriptor.indexOf(';',i);
          if( i < 0 ) i = descriptor.length();
          break;
        case '[' : // array
          // An array takes one slot whatever its element type, even long or double. Extra
          // dimensions and any class name are skipped.
          numberOfArgs++;
          i++;
          while( descriptor.charAt(i) == '[' ) i++;
          if( descriptor.charAt(i) == 'L' )
          {
            i = descriptor.indexOf(';',i);
            if( i < 0 ) i = descriptor.length();
          }
          break;
        // Any other character, including 'V', is logged and aborts with a DisassemblerException.
        default :
          DebugState.out.println ("MethodInfo.calcNumberOfArgs() Could not calc args for " +descriptor.charAt(i) +" in "+descriptor);
          throw new DisassemblerException ("MethodInfo.calcNumberOfArgs() Could not calc args for " +descriptor.charAt(i) +" in "+descriptor);
      }
      i++;
    }
    return numberOfArgs;
  }

   /**
   * Calls the appropriate Code Attribute's checkReferences
   *
   *@param resolvedNames are the names of all the classes contained within the
   * TINIConverted file
   * @param pool is the ConstantPool for the file
   * @param thisClassName is the name of the class that this method is a member
   * of.
   *@return a boolean indicating whether all the references were valid
   */
  public boolean checkReferences( Hashtable resolvedNames, ConstantPool pool, String thisClassName )
  {
    CodeAttribute ca;

    // Only the first Code attribute that converts decides the result. One that fails to convert is
    // logged and skipped, and with none the references count as valid.
    for(int i=0; i < attributes.length; i++){
      if(attributes[i].name().equals("Code")){
        try {
          ca = new CodeAttribute(attributes[i]);
          return ca.checkReferences(resolvedNames, pool, thisClassName);
        } catch(IOException e) {
          DebugState.out.println("Problem converting to CodeAttribute 1 " + e.toString());
        }

      }
    }
    return true;
  }

  /**
   * Must run before writeEntry, name() and descriptor(), which rely on the strings resolved here.
   */
  public void copyStringsToStructures(ConstantPool myPool)
      throws DisassemblerException {
    name = myPool.readUTF8(nameIndex);
    descriptor = myPool.readUTF8(descriptorIndex);

    for(int i=0; i<attributes.length; i++) {
      attributes[i].copyStringsToStructures(myPool);

      // With more than one Code attribute, the exception table names of the last one are kept.
      if(attributes[i].name().equals("Code"))
        ExceptionTableClassNames =
            attributes[i].getExceptionTableClassNames(myPool);
    }
  }
  public String descriptor() {
    return descriptor;
  }

  public int descriptorIndex() {
    return descriptorIndex;
  }

  /**
   * Determines how many 16 bit constant pool offsets have to be updated in this
   * methods code blocks. This is simple the sum of the numbers for each code
   * block
   * @return the sum of the number of 16 bit constant pool offsets in each code
   * block
   */
  public int get16BitConstantPoolOffsetCount(){
    int count = 0;
    for(int i=0; i< attributes.length; i++){
      if(attributes[i].name().equals("Code")){
        count += attributes[i].get16BitConstantPoolOffsetCount();
      }
    }
    return count;
  }

  public AttributeInfo[] getAttributes() {
    return attributes;
  }

  /**
   * Finds the CodeAttribute and returns its length.
   *
   * @param thePool is the ConstantPool where String names of the Attribute
   * names are looked up.
   * @return the number of bytes of Java bytecode in the CodeAttribute
   */
  public int getCodeLength(ConstantPool thePool){
    int returnval = 0;
    for(int i = 0; i < attributes.length; i++) {
      String attrname =
	thePool.readUTF8(attributes[i].nameIndex);
      if(attrname.equals("Code") == true) {
	// Code attribute info starts with max_stack (2 bytes) and max_locals (2 bytes), so bytes 4 to
	// 7 hold code_length, big-endian. Masking with 0xff stops sign extension. For example, 00 00
	// 01 2C gives 300.
	byte [] barr = attributes[i].getInfoArray();
	// Info of 8 bytes or fewer leaves the result at 0, as does a method with no Code attribute.
	if(barr.length > 8) {
	  returnval =
	    ((barr[4]&0xff) << 24) |
	    ((barr[5]&0xff) << 16) |
	    ((barr[6]&0xff) << 8) |
	    (barr[7]&0xff);
	}
      }
    }
    return returnval;
  }

  /**
   * Finds the offset into the MethodInfo structure where the CodeAttribute
   * structure begins.
   *
   * @param thePool is the ConstantPool where name of attribute types are
   * looked up.
   * @return the number of bytes from the beginning of the MethodInfo structure
   * where the first CodeAttribute structure starts
   */
  public int getCodeOffset(ConstantPool thePool) throws IOException{
    // Counts from the 8-byte header. Without a Code attribute, the full length of the structure is
    // returned.
    int offset = 8;
    for(int i = 0; i < attributes.length; i++) {
      String name = thePool.readUTF8(attributes[i].nameIndex());
      if(name.equals("Code") == true) {
	return offset;
      }
      offset += attributes[i].getLength();
    }
    return offset;
  }
  public int getExceptionOffset() {
    return ExceptionOffset;
  }

  /**
   *@return the number of bytes of this method structure: the 8 header bytes
   * plus the lengths of all the attributes.
   */
  public int getLength(){
    int i, length = 0;
    // The four 2-byte header fields, followed by each attribute's own length.
    length += 2;
    length += 2;
    length += 2;
    length += 2;
    for( i=0; i<attributes.length; i++ )
    {
      length += attributes[i].getLength();
    }
    return length;
  }

  /**
   * @return the length of this method structure as computed while reading it.
   */
  public int getMethodLength()
  {
    return methodInfoLength;
  }

  /**
   * @return the information needed to fill up the method structure in TINIfied
   * class files
   */
   public int getModifiedLength() throws DisassemblerException
   {
     int length = 0;

     for(int i=0; i<attributes.length; i++) {
       if(attributes[i].name().equals("Code"))
         length += attributes[i].getModifiedLength( );
     }
     return length;
   }
   public boolean isAbstract()
   {
    return (accessflags & cAbstract) != 0;
   }

   /**
    * Static method which determines whether a method with the given descriptor
    * returns a double word value (a double or long return type).
    * The first character after the ")" must be a 'J' or a 'D'.
    *
    *@param descriptor is the return type descriptor String in the standard
    * format for the classfiles
    * @return true (if a double word value is returned)
    */
   public static boolean isDoubleSizeReturn( String descriptor )
   {
     int index;

     index = descriptor.indexOf (")");
     if( index < 0 ) return false;
     // Only the first ')' is examined, and a return type character must follow it.
     if( descriptor.charAt (index+1) != 'J' && descriptor.charAt (index+1) != 'D' ) return false;
     return true;
   }

   /**
    * Calls isFieldReferenced for this methods codeattribute.
    *
    *@param fieldname is the name of the field
    *@param pool is the ConstantPool where fields are looked up.
    */
   public boolean isFieldReferenced(String fieldname,ConstantPool pool)
   {
     for(int i = 0;i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
	// Only the first Code attribute is asked; a method without one references no field.
	return attributes[i].isFieldReferenced(fieldname,pool);
      }
     }
     return false;
   }

   public boolean isNative()
   {
    return (accessflags & cNative) != 0;
   }
   public boolean isPrivate()
   {
    return (accessflags & cPrivate) != 0;
   }
   public boolean isProtected()
   {
    return (accessflags & cProtected) != 0;
   }
   public boolean isPublic()
   {
    return (accessflags & cPublic) != 0;
   }
  public boolean isStatic()
  {
    return (accessflags & cStatic) != 0;
  }
  public boolean isSynchronized()
  {
    return (accessflags & cSynchronized) != 0;
  }

   /**
   * Marks the constant pool class info entries referenced by the code
   * attributes of this method.
   * @param pool is the constant pool of the class being marked
   */
 	public void markClassInfoRefs( ConstantPool pool ) throws DisassemblerException
 	{
     for(int i = 0;i < attributes.length;i++) {
      if(attributes[i].name().equals("Code")) {
	attributes[i].markClassInfoRefs(pool);
      }
    }
 	}

  public String name() {
    return name;
  }

  public int nameIndex() {
    return nameIndex;
  }

  /**
   * Prints the LineNumberTables in all the CodeAttributes of this method.
   *
   * @param thePool is the ConstantPool where name lookups take place.
   */
  public void printLineNumberTable(ConstantPool thePool){

    CodeAttribute ca;
    for(int i = 0;i < attributes.length;i++) {
      if(attributes[i].name().equals("Code")) {
	try {
	  ca = new CodeAttribute(attributes[i]);
	  ca.printLineNumberTable(thePool);
	} catch(IOException e) {
	  DebugState.out.println("Problem converting to CodeAttribute " +
	    e.toString());
	}
      }
    }
  }

  public void printLocalVariableTable(ConstantPool thePool){

    CodeAttribute ca;
    for(int i = 0;i < attributes.length;i++) {
      if(attributes[i].name().equals("Code")) {
	try {
	  ca = new CodeAttribute(attributes[i]);
	  ca.printLocalVariableTable(thePool);
	} catch(IOException e) {
	  DebugState.out.println("Problem converting to CodeAttribute " +
	    e.toString());
	}
      }
    }
  }

  /**
   *@return a String representation of this object.
   */
  public String toString()
  {
    return "NameIndex: " + nameIndex + ";\tDescriptorIndex: " + descriptorIndex;
  }

  public void verifyByteCodes() throws DisassemblerException {
    for(int i = 0; i < attributes.length; i++) {
      if(attributes[i].name().equals("Code")) {
        attributes[i].verifyByteCodes();
      }
    }
  }

   /**
    * Writes the code attributes of this method to the output stream dos
    *
    * @param dos is the DataOutputStream to which the information is written.
    * @param pooltrans is a translation array for constant pool offsets.
    * @param mydb is the database passed on to the code attributes.
    * @return the number of bytes written.
    */
   public int writeEntry(DataOutputStream dos,
        int[] pooltrans, JiBDB mydb)
        throws IOException,JiBDBException
   {
     int i, byteswritten = 0;

     // Argument slot count, with long and double taking two, passed to each Code attribute. It
     // needs the descriptor set by copyStringsToStructures.
     int nargs = calcNumberOfArgs(descriptor);

     for(i=0; i<attributes.length; i++) {
       // Only Code attributes are written, so the count covers nothing else.
       if(attributes[i].name().equals("Code"))
         byteswritten += attributes[i].writeEntry(dos,
           nargs,isSynchronized(),pooltrans,mydb,ExceptionTableClassNames);
     }

     return byteswritten;
   }
}
