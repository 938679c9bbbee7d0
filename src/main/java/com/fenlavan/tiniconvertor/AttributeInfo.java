package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**  Entry to hold an attribute information entry.
    */

public class AttributeInfo
{
/**  The index of the constant pool entry for the attribute name.
    */
    int nameIndex; // u2
/**  The total length of the attribute entry as read from a stream
     (6 header bytes plus the info data).
*/
    int attributeLength; // u4

/**  The info table for the attribute field.
*/
    byte[] data;

    private String name;

/**
 *   Create a new attribute using an existing CodeAttribute
 */
    public AttributeInfo(CodeAttribute ca)
    {
        // Only this constructor sets name directly. attributeLength stays 0 here, so getLength
        // gives the size of entries built this way.
        nameIndex = ca.nameIndex();
        name = "Code";
        data = ca.readData();
    }

/**
 *   Read an attribute info entry from a stream.
 */
    public AttributeInfo(DataInputStream dis) throws IOException
    {
        // The stream holds a u2 name index, a u4 length, then that many bytes. A negative length
        // makes the array allocation throw NegativeArraySizeException.
        nameIndex = dis.readUnsignedShort();
        data = new byte[dis.readInt()];
        dis.readFully(data);
        // The 6 covers the u2 name index and the u4 length. For example, 10 data bytes give 16.
        attributeLength = 6 + data.length;
    }

/**  Decode attribute line numbers and stick them into the Database
     @param    item The DBMethodItem associated with this attribute data.
*/
    public void addLineNumberTable(DBMethodItem item)
    {
        // Starts at 2 to skip the u2 table length. The count is not checked: 4-byte entries are
        // read until data runs out.
        for (int i = 2; i < data.length;)
        {
            // Java evaluates operands left to right, so the first i++ yields the high byte of each
            // big-endian u2.
            int startpc = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            int linenumber = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            item.AddLineNumbers(startpc, linenumber);
        }
    }

/**  Decode attribute local variable table and stick them into the Database
     @param    item The DBMethodItem to associate these variables with
     @param    thePool The constant pool of the item's class.
*/
    public void addLocalVariableTable(DBMethodItem item, ConstantPool thePool)
    {
        // Entries are 10 bytes each, read from offset 2 until data runs out.
        for (int i = 2; i < data.length;)
        {
            int startpc = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            int length = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            int index = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);

            String name = thePool.readUTF8(index);

            // index is reused: first the name index, then the descriptor index, and finally the
            // local variable slot passed on.
            index = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            String descriptor = thePool.readUTF8(index);

            index = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            item.AddLocalVariables(startpc, length, name, descriptor, index);
        }
    }

    public void copyStringsToStructures(ConstantPool myPool)
    {
        // Until this runs, name is null for entries read from a stream.
        name = myPool.readUTF8(nameIndex);
    }

/**
     Get a count of all 16-bit references in the constant pool.
     This is code attribute specific.
*/
    public int get16BitConstantPoolOffsetCount()
    {
        try
        {
            // Each of these wrappers parses data afresh as a Code attribute and turns IOException
            // into DisassemblerException. They apply only to Code entries.
            CodeAttribute ca = new CodeAttribute(this);
            return ca.get16BitConstantPoolOffsetCount();
       }
       catch (IOException e)
       {
            throw new DisassemblerException(
                	"get16BitConstantPoolOffsetCount exception: " + e);
       }
    }

    public int getAttributeLength()
    {
        return attributeLength;
    }

    String[] getExceptionTableClassNames(
    	ConstantPool myPool)
    throws DisassemblerException
    {
        try
        {
            CodeAttribute ca = new CodeAttribute(this);
            return ca.getExceptionTableClassNames(myPool);
       }
       catch (IOException e)
       {
            throw new DisassemblerException(
                      	"getExceptionTableClassNames() exception: " + e);
       }
    }

    public byte[] getInfoArray()
    {
        // Returns the array this entry holds, not a copy. Changes made through it change what
        // writeEntry writes.
        return data;
    }

    public int getLength()
    {
        return 6 + data.length;
    }

    public int getModifiedLength()
    throws DisassemblerException
    {
        try
        {
            CodeAttribute ca = new CodeAttribute(this);
            return ca.getModifiedLength();
       }
       catch (IOException e)
       {
            throw new DisassemblerException(
                	"getModifiedLength() exception: " + e);
       }
    }

    public boolean isFieldReferenced(String fieldname, ConstantPool pool)
    {
        try
        {
            CodeAttribute ca = new CodeAttribute(this);
            return ca.isFieldReferenced(fieldname, pool);
       }
       catch (IOException e)
       {
            // A parse failure is reported as not referenced rather than thrown.
            return false;
       }
    }

    public void markClassInfoRefs(ConstantPool pool)
    throws DisassemblerException
    {
        try
        {
            CodeAttribute ca = new CodeAttribute(this);
            ca.markClassInfoRefs(pool);
            return;
       }
       catch (IOException e)
       {
                 throw new DisassemblerException(
                     		"markClassInfoRefs() failed with: " + e);
       }
    }

    public String name()
    {
        return name;
    }

    public int nameIndex()
    {
        return nameIndex;
    }

/**  Display a symbolic line number table.
     This attribute <u1> is formatted as follows:
     <pre>
       u1 attribute_info of attribute_length
       u2 line_number_table_length
       [
         u2 start_pc
         u2 line_number
       ]
     </pre>
*/
    public void printLineNumberTable()
    {
        DebugState.out.println("Line Number Table");

        for (int i = 2; i < data.length;)
        {
            int startpc = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            int linenumber = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            DebugState.out.println("Start PC: " + startpc
            + " Line Number: " + linenumber);
        }
    }

/**
     Display a symbolic local variable table.

     <pre>
     u1 attribute_info of attribute_length
     u2 local_variable_table_length
     [
       u2 start_pc
       u2 length
       u2 name_index  // This is an index to the constant string pool. (UTF-8 Variable name)
       u2 descriptor_index  // This is an index to the constant string pool. (UTF-8 Variable descriptor)
       u2 index
     ]
     </pre>
*/
    public void printLocalVariableTable(ConstantPool thePool)
    {
        DebugState.out.println("Local Variable Table");

        for (int i = 2; i < data.length;)
        {
            int startpc = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            int length = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            DebugState.out.println("Start PC: " + startpc
            + " Length: " + length);

            int index = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            String name = thePool.readUTF8(index);

            index = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            String descriptor = thePool.readUTF8(index);

            DebugState.out.println("Name: " + name + " " + descriptor);

            index = ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
            DebugState.out.println("Index: " + index);
        }
    }

/**  Verify the bytecodes of this code attribute.
*/
    public void verifyByteCodes()
    throws DisassemblerException
    {
        try
        {
            CodeAttribute ca = new CodeAttribute(this);
            ca.verifyByteCodes();
            return;
       }
       catch (IOException e)
       {
                 throw new DisassemblerException(
                     		"verifyByteCodes failed with: " + e);
       }
    }

/**  Write out an Attribute Info Table Entry.
*/
    int writeEntry(DataOutputStream dos)
    throws IOException
    {
        dos.writeShort(nameIndex);
        // The length written is recomputed from data. attributeLength is not consulted.
        dos.writeInt(data.length);
        dos.write(data);
        return 6 + data.length;
    }

    int writeEntry(DataOutputStream dos,
    			   int nargs,
    			   boolean isSynchronized,
    			   int[] pooltrans,
    			   JiBDB mydb,
    			   String[] ExceptionNames)
    throws IOException, JiBDBException
    {
        CodeAttribute ca = new CodeAttribute(this);
        return ca.writeEntry(dos, nargs, isSynchronized, pooltrans, mydb, ExceptionNames);
    }
}
