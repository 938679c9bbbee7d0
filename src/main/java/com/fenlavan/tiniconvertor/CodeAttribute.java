package com.fenlavan.tiniconvertor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The Code attribute of a method in a class file of version 45.3: max_stack, max_locals, the byte
 * codes, the exception table and the sub-attributes (LineNumberTable, LocalVariableTable).
 * writeEntry writes the converted method record, with the constant pool indexes of the byte
 * codes translated to the stripped pool.
 */
public class CodeAttribute
{
  int nameIndex;
  int maxStack;
  int maxLocals;
  byte[] code;
  /**
   * One row per entry: start_pc, end_pc, handler_pc, catch_type.
   */
  int[][] exceptionTable;
  AttributeInfo[] attributes;

  static String lineSeparator = System.getProperty("line.separator");

  /**
   * Instruction length per opcode, operands included: '0' for the variable length tableswitch,
   * lookupswitch and wide, '-' for an opcode that 45.3 does not define.
   */
  static final String LENGTHS =
      "1111111111111111" + "2323322222111111" + "1111111111111111" + "1111112222211111"
    + "1111111111111111" + "1111111111111111" + "1111111111111111" + "1111111111111111"
    + "1111311111111111" + "1111111113333333" + "3333333332001111" + "1133333335-32311"
    + "3311043355";

  static final String[] MNEMONICS = {
    "nop", "aconst_null", "iconst_m1", "iconst_0", "iconst_1", "iconst_2", "iconst_3", "iconst_4",
    "iconst_5", "lconst_0", "lconst_1", "fconst_0", "fconst_1", "fconst_2", "dconst_0", "dconst_1",
    "bipush", "sipush", "ldc", "ldc_w", "ldc2_w", "iload", "lload", "fload",
    "dload", "aload", "iload_0", "iload_1", "iload_2", "iload_3", "lload_0", "lload_1",
    "lload_2", "lload_3", "fload_0", "fload_1", "fload_2", "fload_3", "dload_0", "dload_1",
    "dload_2", "dload_3", "aload_0", "aload_1", "aload_2", "aload_3", "iaload", "laload",
    "faload", "daload", "aaload", "baload", "caload", "saload", "istore", "lstore",
    "fstore", "dstore", "astore", "istore_0", "istore_1", "istore_2", "istore_3", "lstore_0",
    "lstore_1", "lstore_2", "lstore_3", "fstore_0", "fstore_1", "fstore_2", "fstore_3", "dstore_0",
    "dstore_1", "dstore_2", "dstore_3", "astore_0", "astore_1", "astore_2", "astore_3", "iastore",
    "lastore", "fastore", "dastore", "aastore", "bastore", "castore", "sastore", "pop",
    "pop2", "dup", "dup_x1", "dup_x2", "dup2", "dup2_x1", "dup2_x2", "swap",
    "iadd", "ladd", "fadd", "dadd", "isub", "lsub", "fsub", "dsub",
    "imul", "lmul", "fmul", "dmul", "idiv", "ldiv", "fdiv", "ddiv",
    "irem", "lrem", "frem", "drem", "ineg", "lneg", "fneg", "dneg",
    "ishl", "lshl", "ishr", "lshr", "iushr", "lushr", "iand", "land",
    "ior", "lor", "ixor", "lxor", "iinc", "i2l", "i2f", "i2d",
    "l2i", "l2f", "l2d", "f2i", "f2l", "f2d", "d2i", "d2l",
    "d2f", "i2b", "i2c", "i2s", "lcmp", "fcmpl", "fcmpg", "dcmpl",
    "dcmpg", "ifeq", "ifne", "iflt", "ifge", "ifgt", "ifle", "if_icmpeq",
    "if_icmpne", "if_icmplt", "if_icmpge", "if_icmpgt", "if_icmple", "if_acmpeq", "if_acmpne", "goto",
    "jsr", "ret", "tableswitch", "lookupswitch", "ireturn", "lreturn", "freturn", "dreturn",
    "areturn", "return", "getstatic", "putstatic", "getfield", "putfield", "invokevirtual", "invokespecial",
    "invokestatic", "invokeinterface", "xxxunusedxxx", "new", "newarray", "anewarray", "arraylength", "athrow",
    "checkcast", "instanceof", "monitorenter", "monitorexit", "wide", "multianewarray", "ifnull", "ifnonnull",
    "goto_w", "jsr_w"
  };

  /**
   * The opcodes whose operand is a constant pool index: one byte for ldc, two for the others.
   */
  static final int[] POOLINDEXOPCODES = {
    0x12, 0x13, 0x14, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xbb, 0xbd, 0xc0, 0xc1, 0xc5
  };

  public CodeAttribute(AttributeInfo ai) throws IOException
  {
    nameIndex = ai.nameIndex();
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ai.data));

    maxStack = dis.readUnsignedShort();
    maxLocals = dis.readUnsignedShort();
    code = new byte[dis.readInt()];
    dis.readFully(code);
    exceptionTable = new int[dis.readUnsignedShort()][4];
    for (int i = 0; i < exceptionTable.length; i++)
    {
      for (int j = 0; j < 4; j++)
        exceptionTable[i][j] = dis.readUnsignedShort();
    }
    attributes = new AttributeInfo[dis.readUnsignedShort()];
    for (int i = 0; i < attributes.length; i++)
    {
      attributes[i] = new AttributeInfo(dis);
    }
  }

  public int nameIndex()
  {
    return nameIndex;
  }

  /**
   * @return the attribute's data in the layout the constructor reads.
   */
  public byte[] readData()
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      dos.writeShort(maxStack);
      dos.writeShort(maxLocals);
      dos.writeInt(code.length);
      dos.write(code);
      dos.writeShort(exceptionTable.length);
      for (int i = 0; i < exceptionTable.length; i++)
      {
        for (int j = 0; j < 4; j++)
          dos.writeShort(exceptionTable[i][j]);
      }
      dos.writeShort(attributes.length);
      for (int i = 0; i < attributes.length; i++)
      {
        attributes[i].writeEntry(dos);
      }
      return baos.toByteArray();
    }
    catch (IOException e)
    {
      throw new DisassemblerException("readData() failed with: " + e);
    }
  }

  /**
   * The size of the record writeEntry writes: nargs, flags, max_stack, max_locals, code_length and
   * the exception count (10 bytes), the code, and 8 bytes per exception table entry.
   */
  public int getModifiedLength()
  {
    return 10 + code.length + 8 * exceptionTable.length;
  }

  /**
   * Writes the converted method record and returns the number of bytes written, which is
   * getModifiedLength(). Every pool index in the code becomes pooltrans[index] in the same width;
   * the catch type of each exception table entry becomes its class tag, 0xFFFF for a catch-all.
   */
  public int writeEntry(DataOutputStream dos, int nargs, boolean isSynchronized,
                        int[] pooltrans, JiBDB mydb, String[] ExceptionNames)
    throws IOException, JiBDBException
  {
    byte[] newcode = code.clone();
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
    {
      int op = code[pc] & 0xFF;
      if (op == 0x12)
      {
        newcode[pc + 1] = (byte) pooltrans[code[pc + 1] & 0xFF];
      }
      else if (isPoolIndexOpcode(op))
      {
        int index = pooltrans[u2(pc + 1)];
        newcode[pc + 1] = (byte) (index >> 8);
        newcode[pc + 2] = (byte) index;
      }
    }

    dos.write(nargs);
    dos.write(isSynchronized ? 0x80 : 0);
    dos.writeShort(maxStack);
    dos.writeShort(maxLocals);
    dos.writeShort(code.length);
    dos.write(newcode);
    dos.writeShort(exceptionTable.length);
    for (int i = 0; i < exceptionTable.length; i++)
    {
      dos.writeShort(exceptionTable[i][0]);
      dos.writeShort(exceptionTable[i][1]);
      dos.writeShort(exceptionTable[i][2]);
      if (ExceptionNames[i] == null)
        dos.writeShort(0xFFFF);
      else
        dos.writeShort(mydb.classTag(ExceptionNames[i]));
    }
    return getModifiedLength();
  }

  /**
   * Prints the opcodes whose constant pool operand writeEntry translates.
   */
  public static void showModifiedByteCodes()
  {
    DebugState.out.println("Byte codes with modified constant pool offsets:");
    for (int i = 0; i < POOLINDEXOPCODES.length; i++)
    {
      DebugState.out.println("  0x" + Integer.toHexString(POOLINDEXOPCODES[i]) + " "
        + MNEMONICS[POOLINDEXOPCODES[i]]);
    }
  }

  /**
   * @return how many instructions carry a two-byte constant pool index.
   */
  public int get16BitConstantPoolOffsetCount()
  {
    int count = 0;
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
    {
      int op = code[pc] & 0xFF;
      if (op != 0x12 && isPoolIndexOpcode(op))
        count++;
    }
    return count;
  }

  /**
   * Marks the class entries that new, anewarray, checkcast, instanceof and multianewarray name.
   */
  public void markClassInfoRefs(ConstantPool pool)
  {
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
    {
      int op = code[pc] & 0xFF;
      if (op == 0xbb || op == 0xbd || op == 0xc0 || op == 0xc1 || op == 0xc5)
        pool.mark(u2(pc + 1));
    }
  }

  /**
   * @return true if a getstatic or putstatic names a field called fieldname.
   */
  public boolean isFieldReferenced(String fieldname, ConstantPool pool)
  {
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
    {
      int op = code[pc] & 0xFF;
      if ((op == 0xb2 || op == 0xb3) && ref(pool, pc).name().equals(fieldname))
        return true;
    }
    return false;
  }

  /**
   * @return false if a new, getstatic, putstatic or invokestatic names a class that is neither
   * thisClassName nor a key of resolvedNames.
   */
  public boolean checkReferences(Hashtable resolvedNames, ConstantPool pool, String thisClassName)
  {
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
    {
      int op = code[pc] & 0xFF;
      String name = null;
      if (op == 0xbb)
        name = className(pool, u2(pc + 1));
      else if (op == 0xb2 || op == 0xb3 || op == 0xb8)
        name = ref(pool, pc).classname();
      if (name != null && !name.equals(thisClassName) && !resolvedNames.containsKey(name))
        return false;
    }
    return true;
  }

  /**
   * @return per exception table entry the name of the caught class, null for a catch-all.
   */
  public String[] getExceptionTableClassNames(ConstantPool pool)
  {
    String[] names = new String[exceptionTable.length];
    for (int i = 0; i < names.length; i++)
    {
      if (exceptionTable[i][3] != 0)
        names[i] = className(pool, exceptionTable[i][3]);
    }
    return names;
  }

  /**
   * Throws if the code holds an opcode that 45.3 does not define or an instruction that runs past
   * the end of the code.
   */
  public void verifyByteCodes()
  {
    for (int pc = 0; pc < code.length; )
    {
      int op = code[pc] & 0xFF;
      if (op >= LENGTHS.length() || LENGTHS.charAt(op) == '-')
        throw new DisassemblerException("Undefined byte code 0x" + Integer.toHexString(op)
          + " at pc " + pc);
      int length = instructionLength(pc);
      if (length < 1 || pc + length > code.length)
        throw new DisassemblerException(MNEMONICS[op] + " at pc " + pc
          + " runs past the end of the code");
      pc += length;
    }
  }

  public void printLineNumberTable(ConstantPool pool)
  {
    for (int i = 0; i < attributes.length; i++)
    {
      if (pool.readUTF8(attributes[i].nameIndex()).equals("LineNumberTable"))
        attributes[i].printLineNumberTable();
    }
  }

  public void printLocalVariableTable(ConstantPool pool)
  {
    for (int i = 0; i < attributes.length; i++)
    {
      if (pool.readUTF8(attributes[i].nameIndex()).equals("LocalVariableTable"))
        attributes[i].printLocalVariableTable(pool);
    }
  }

  public void addLineNumberTable(DBMethodItem item, ConstantPool pool)
  {
    for (int i = 0; i < attributes.length; i++)
    {
      if (pool.readUTF8(attributes[i].nameIndex()).equals("LineNumberTable"))
        attributes[i].addLineNumberTable(item);
    }
  }

  public void addLocalVariableTable(DBMethodItem item, ConstantPool pool)
  {
    for (int i = 0; i < attributes.length; i++)
    {
      if (pool.readUTF8(attributes[i].nameIndex()).equals("LocalVariableTable"))
        attributes[i].addLocalVariableTable(item, pool);
    }
  }

  /**
   * One line per instruction, "pc: mnemonic operands", with pool operands as #index and branch
   * targets as absolute pcs, then the exception table.
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    for (int pc = 0; pc < code.length; pc += instructionLength(pc))
    {
      int op = code[pc] & 0xFF;
      sb.append("    " + pc + ": " + MNEMONICS[op]);
      if (op == 0x12)
        sb.append(" #" + (code[pc + 1] & 0xFF));
      else if (isPoolIndexOpcode(op))
        sb.append(" #" + u2(pc + 1));
      if (op == 0xb9 || op == 0xc5)
        sb.append(" " + (code[pc + 3] & 0xFF));
      else if (op == 0x10)
        sb.append(" " + code[pc + 1]);
      else if (op == 0x11)
        sb.append(" " + (short) u2(pc + 1));
      else if ((op >= 0x15 && op <= 0x19) || (op >= 0x36 && op <= 0x3a) || op == 0xa9 || op == 0xbc)
        sb.append(" " + (code[pc + 1] & 0xFF));
      else if (op == 0x84)
        sb.append(" " + (code[pc + 1] & 0xFF) + " " + code[pc + 2]);
      else if ((op >= 0x99 && op <= 0xa8) || op == 0xc6 || op == 0xc7)
        sb.append(" " + (pc + (short) u2(pc + 1)));
      else if (op == 0xc8 || op == 0xc9)
        sb.append(" " + (pc + u4(pc + 1)));
      else if (op == 0xc4)
      {
        sb.append(" " + MNEMONICS[code[pc + 1] & 0xFF] + " " + u2(pc + 2));
        if ((code[pc + 1] & 0xFF) == 0x84)
          sb.append(" " + (short) u2(pc + 4));
      }
      else if (op == 0xaa || op == 0xab)
      {
        int p = (pc + 4) & ~3;
        if (op == 0xaa)
        {
          int low = u4(p + 4);
          for (int i = 0; i <= u4(p + 8) - low; i++)
            sb.append(" " + (low + i) + ":" + (pc + u4(p + 12 + 4 * i)));
        }
        else
        {
          for (int i = 0; i < u4(p + 4); i++)
            sb.append(" " + u4(p + 8 + 8 * i) + ":" + (pc + u4(p + 12 + 8 * i)));
        }
        sb.append(" default:" + (pc + u4(p)));
      }
      sb.append(lineSeparator);
    }
    if (exceptionTable.length > 0)
    {
      sb.append("    Exception table: start end handler type" + lineSeparator);
      for (int i = 0; i < exceptionTable.length; i++)
      {
        sb.append("      " + exceptionTable[i][0] + " " + exceptionTable[i][1] + " "
          + exceptionTable[i][2] + " #" + exceptionTable[i][3] + lineSeparator);
      }
    }
    return sb.toString();
  }

  /**
   * The length of the instruction at pc, operands included. The operands of tableswitch and
   * lookupswitch start at the next multiple of 4 from the start of the code.
   */
  int instructionLength(int pc)
  {
    int op = code[pc] & 0xFF;
    if (op == 0xaa || op == 0xab)
    {
      int p = (pc + 4) & ~3;
      if (p + 12 > code.length)
        return code.length + 1 - pc;
      if (op == 0xaa)
        return p + 12 + 4 * (u4(p + 8) - u4(p + 4) + 1) - pc;
      return p + 8 + 8 * u4(p + 4) - pc;
    }
    if (op == 0xc4)
      return (pc + 1 < code.length && (code[pc + 1] & 0xFF) == 0x84) ? 6 : 4;
    if (op >= LENGTHS.length() || LENGTHS.charAt(op) == '-')
      return 1;
    return LENGTHS.charAt(op) - '0';
  }

  static boolean isPoolIndexOpcode(int op)
  {
    for (int i = 0; i < POOLINDEXOPCODES.length; i++)
    {
      if (POOLINDEXOPCODES[i] == op)
        return true;
    }
    return false;
  }

  int u2(int at)
  {
    return ((code[at] & 0xFF) << 8) | (code[at + 1] & 0xFF);
  }

  int u4(int at)
  {
    return (u2(at) << 16) | u2(at + 2);
  }

  RefInfo ref(ConstantPool pool, int pc)
  {
    RefInfo ri = pool.read(u2(pc + 1)).readRef();
    ri.copyStringsToStructures(pool);
    return ri;
  }

  static String className(ConstantPool pool, int index)
  {
    return pool.readUTF8(pool.readClassInfo(index).nameIndex());
  }
}
