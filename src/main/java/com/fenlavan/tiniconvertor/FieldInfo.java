package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Class to store information about Fields in ClassFiles.
 */
public class FieldInfo
{
  /**
   * Fields which get read from the file
   */
  int accessflags;
  int nameIndex;
  int descriptorIndex;
  AttributeInfo [] attributes;

  private String name;
  private String descriptor;

  /**
   * Set by the Disassembler for the fields that take a static or an instance slot.
   */
  boolean staticField;
  boolean instanceField;

  //access flags
  public static final int cPublic = 0x0001;
  public static final int cPrivate = 0x0002;
  public static final int cProtected = 0x0004;
  public static final int cStatic = 0x0008;
  public static final int cFinal = 0x0010;
  public static final int cVolatile = 0x0040;
  public static final int cTransient = 0x0080;

  /**
   * Reads one field_info: access_flags, name_index, descriptor_index, attributes_count and the
   * attributes.
   */
  public FieldInfo(DataInputStream dis, ConstantPool thePool)
       throws IOException
  {
    accessflags = dis.readUnsignedShort();
    nameIndex = dis.readUnsignedShort();
    descriptorIndex = dis.readUnsignedShort();

    attributes = new AttributeInfo[dis.readUnsignedShort()];
    for (int i = 0; i < attributes.length; i++)
    {
      attributes[i] = new AttributeInfo(dis);
    }
  }

  /**
   * Must run before name(), descriptor() and isDoubleSize().
   */
  public void copyStringsToStructures(ConstantPool myPool)
  {
    name = myPool.readUTF8(nameIndex);
    descriptor = myPool.readUTF8(descriptorIndex);
  }

  public String descriptor() {
    return descriptor;
  }

  public int descriptorIndex() {
    return descriptorIndex;
  }

  /**
   * @return the length of this field structure as read, which is getLength().
   */
  public int getFieldLength()
  {
    return getLength();
  }

  /**
   * @return the 8 header bytes plus the lengths of all the attributes.
   */
  public int getLength()
  {
    int length = 8;
    for (int i = 0; i < attributes.length; i++)
    {
      length += attributes[i].getLength();
    }
    return length;
  }

  /**
   * A long or a double takes two slots.
   */
  public boolean isDoubleSize()
  {
    return isDoubleSize(descriptor);
  }

  public static boolean isDoubleSize(String descriptor)
  {
    return descriptor.charAt(0) == 'J' || descriptor.charAt(0) == 'D';
  }

  public boolean isFinal()
  {
    return (accessflags & cFinal) != 0;
  }
  public boolean isInstanceField()
  {
    return instanceField;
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
  public boolean isStaticField()
  {
    return staticField;
  }
  public boolean isTransient()
  {
    return (accessflags & cTransient) != 0;
  }
  public boolean isVolatile()
  {
    return (accessflags & cVolatile) != 0;
  }

  public String name() {
    return name;
  }

  public int nameIndex() {
    return nameIndex;
  }

  public void setInstanceField(boolean isInstance)
  {
    instanceField = isInstance;
  }

  public void setStaticField(boolean isStatic)
  {
    staticField = isStatic;
  }
}
