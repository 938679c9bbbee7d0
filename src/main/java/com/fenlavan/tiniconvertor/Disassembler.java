/*
 * Parses a version 45.3 Java class file from a stream into a constant pool and member tables
 * (disassemble), then turns it into a compact binary class image. After disassemble, AddClassToDB
 * registers names, fields and methods with a JiBDB. doAllModifications then builds the string
 * block, strips the pool, lays out offsets and fills the dispatch and interface tables.
 * writeNewClass emits the image to a DataOutputStream and writeRomImage emits the same bytes as
 * text through A51OutputStream. output() prints a Java-like listing with the bytecode and pool
 * dump. All steps share thePool, methods, fields and the derived tables, so they must run in that
 * order.
 */
package com.fenlavan.tiniconvertor;

import java.awt.FileDialog;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Vector;

/**
 *
 * <p> Disassembler can generate a .ROM image.
 */

public class Disassembler {

	public static String Version = "Disassembler/Builder Version 0.15 TINI";

	public static String Date = "October 30, 2000";

	/**
	 * Gates the diagnostic prints to DebugState.out and the whole of output(); it starts true, so
	 * a new instance prints by default.
	 */
	public boolean debugMessages = true;

	public boolean doingROMBuild = false;

	/**
	 * Read strictly in class-file order by the read* methods, so each one depends on the previous
	 * having consumed its bytes.
	 */
	DataInputStream theInput;

	/**
	 * Target of the Java-like listing written by output() and the write* listing methods.
	 */
	PrintStream theOutput;

	/**
	 * Only the no-argument constructor opens this, on a file named "out" in the working directory.
	 */
	DataOutputStream outputfile;

	/**
	 * Counted in slots by countFields: a long or double field adds 2, others 1; the write methods
	 * emit it as a single byte.
	 */
	int staticFieldCount;

	int instanceFieldCount;

	/**
	 * Byte offset of <clinit>()V within the modified image (method offset plus
	 * methodsCountOffset); stays 0 when there is no such method.
	 */
	short clinitOffset;

	/**
	 * Same form as clinitOffset for a non-private <init>()V; stays 0 when none qualifies.
	 */
	short initOffset;

	/**
	 * Equals the modified constant pool length, since the interface array follows the pool
	 * directly in the written image.
	 */
	short interfaceArrayOffset;

	short fieldsCountOffset;

	/**
	 * Where the method bodies start: interfaceArrayOffset, plus 1 count byte, plus 2 bytes per
	 * interface tag.
	 */
	short methodsCountOffset;

	/**
	 * Offset of a static main([Ljava/lang/String;)V in the image, set by findApplicationOffsets; 0
	 * when absent.
	 */
	int mainOffset;

	public String ClassNameString;

	private String SuperClassNameString;

	private String FileNameString;

	static final int BOOLEANARRAY = 4;

	static final int BYTEARRAY = 8;

	static final int SHORTARRAY = 9;

	static final int INTARRAY = 10;

	/**
	 * Indexed by original pool index; gives that entry's index in the stripped pool. Built by
	 * stripUselessEntries and passed to each method's writeEntry.
	 */
	int poolEntryTranslation[];

	/**
	 * One entry per StringBlock string: the distance from the byte after that offset entry to the
	 * start of the string's writeUTF bytes.
	 */
	private short StringBlockOffsets[];

	/**
	 * Element 0 is the class name in dotted form, then the text of each String constant in pool
	 * order.
	 */
	private String StringBlock[];

	/**
	 * Class tags, from the database, of the interface names listed for this class.
	 */
	private int interfacearray[];

	private String interfacestringarray[];

	/**
	 * One row per interface method: [0] is the low byte of the database hash, [1] its index in
	 * methodDispatchStrings.
	 */
	private byte hashInterfaceTable[][];

	/**
	 * Row [0] is a method name plus descriptor, row [1] the interface it comes from.
	 */
	private String interfaceStrings[][];

	/**
	 * Per dispatch slot: 0xFF00 when no local method matches, 0xFE00 or'd with the low byte of the
	 * native tag for a native, else the method's byte offset in the image.
	 */
	short methodDispatchTable[];

	/**
	 * Name-plus-descriptor strings from the database, in dispatch order; index i matches
	 * methodDispatchTable[i].
	 */
	String methodDispatchStrings[];

	int magic;

	int minor_version;

	int major_version;

	public ConstantPool thePool;

	/**
	 * Copy of access_flags that findClassOffsets marks with bit 0x8000 when the class declares
	 * <init>()V; this is the value written to the image.
	 */
	short fake_access_flags;

	short access_flags;

	boolean isPublic;

	boolean isFinal;

	boolean isInterface;

	boolean isAbstract;

	/**
	 * Set from bit 0x0020 of access_flags.
	 */
	boolean isSpecial;

	ClassInfo thisClass;

	/**
	 * Raw pool index read from the stream; thisClass is the ClassInfo it names.
	 */
	int this_class;

	ClassInfo superClass;

	/**
	 * 0 in the stream means no superclass; superClass is then null.
	 */
	int super_class;

	ClassInfo interfaces[];

	int interface_indices[];

	FieldInfo[] fields;

	MethodInfo[] methods;

	AttributeInfo[] attributes;

	/**
	 * Asks the user for a file through a dialog, sends the listing to DebugState.out and also
	 * opens "out" for writing.
	 */
	public Disassembler() throws IOException {
		this(chooseFile(), DebugState.out);
		FileOutputStream fos = new FileOutputStream("out");
		outputfile = new DataOutputStream(fos);
	}

	/**
	 * Uses the given stream as class-file input; the listing goes to DebugState.out.
	 */
	public Disassembler(DataInputStream dis) {
		theInput = dis;
		theOutput = new PrintStream(DebugState.out);
	}

	/**
	 * Reads the class from the file and sends the listing to os.
	 */
	public Disassembler(File theFile, OutputStream os) throws IOException {
		FileInputStream fis = new FileInputStream(theFile);
		theInput = new DataInputStream(fis);
		theOutput = new PrintStream(os);
	}

	public Disassembler(OutputStream os) throws IOException {
		this(chooseFile(), os);
	}

	public Disassembler(String infile) throws IOException {
		FileInputStream fis = new FileInputStream(infile);
		theInput = new DataInputStream(fis);
		theOutput = new PrintStream(DebugState.out);
	}

	public Disassembler(String theFile, OutputStream os) throws IOException {
		this(new File(theFile), os);
	}

	/**
	 * Needs disassemble first: names come from thePool, and fields are registered only if
	 * countFields marked them static or instance. A missing superclass is registered as
	 * java/lang/Object. Native methods go to unmt as one name+descriptor string when building an
	 * executable, otherwise to the database. Other methods are added to the class, and interfaces
	 * also record them as interface methods.
	 */
	public void AddClassToDB(JiBDB newDB, UserNativeMethodTable unmt,
			boolean buildingTINIExecutable) throws JiBDBException {
		// Interfaces get an interface-class entry in addition to the ordinary class entry made
		// below.
		if (isInterface) {
			newDB.AddInterfaceClass(thePool.readUTF8(thisClass.nameIndex()),
					thePool.readUTF8(superClass.nameIndex()));
		}
		DBClassItem newclass;
		if (superClass == null) {
			newclass = newDB.AddClass(thePool.readUTF8(thisClass.nameIndex()),
					"java/lang/Object");
		} else {
			newclass = newDB.AddClass(thePool.readUTF8(thisClass.nameIndex()),
					thePool.readUTF8(superClass.nameIndex()));
		}
		// Static finals left unclassified by countFields fail both tests here and are not
		// registered.
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isStaticField()) {
				newclass.AddStaticField(thePool.readUTF8(fields[i]
						.nameIndex()), thePool.readUTF8(fields[i]
						.descriptorIndex()), fields[i].isDoubleSize());
			} else if (fields[i].isInstanceField()) {
				newclass.AddInstanceField(thePool.readUTF8(fields[i]
						.nameIndex()), thePool.readUTF8(fields[i]
						.descriptorIndex()), fields[i].isDoubleSize());
			}
		}
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].isNative()) {
				if (buildingTINIExecutable) {
					unmt.addNativeMethod(thePool.readUTF8(methods[i]
							.nameIndex())
							+ thePool.readUTF8(methods[i].descriptorIndex()));
				} else {
					newDB.AddNativeMethod(newclass.getName(), thePool
							.readUTF8(methods[i].nameIndex()), thePool
							.readUTF8(methods[i].descriptorIndex()));
				}
			} else {
				if (isInterface) {
					newDB.AddInterfaceMethod(thePool
							.readUTF8(thisClass.nameIndex()), thePool
							.readUTF8(methods[i].nameIndex()), thePool
							.readUTF8(methods[i].descriptorIndex()));
				}
				newclass.AddMethod(thePool.readUTF8(methods[i].nameIndex()),
						thePool.readUTF8(methods[i].descriptorIndex()),
						methods[i].isSynchronized());
			}
		}
		// Records each directly implemented interface by its slash-separated name.
		for (int i = 0; i < interfaces.length; i++) {
			newclass.AddInterface(thePool.readUTF8(interfaces[i].nameIndex()));
		}
	}

	/**
	 * Adds this class to the debug database under the tag apiDB gives it, with its source file
	 * and each method's line numbers and local variables; a method's tag is its position in the
	 * class.
	 */
	public void AddClassToDebugDB(JiBDebugDB debugDB, JiBDB apiDB)
			throws JiBDBException, JiBDebugDBException, IOException {
		String sourceFile = null;
		// If several SourceFile attributes exist, the last one wins; with none, sourceFile stays
		// null.
		for (int i = 0; i < attributes.length; i++) {
			if (thePool.readUTF8(attributes[i].nameIndex()).equals("SourceFile")) {
				sourceFile = thePool.readUTF8(new SourceFileAttribute(
						attributes[i]).sourceFileIndex());
			}
		}
		// Switching the tag first makes the debug entry share the class tag the API database
		// assigned.
		debugDB.changeTag(apiDB.classTag(ClassNameString));
		DBClassItem debugclass = debugDB.AddClass(ClassNameString,
				SuperClassNameString, sourceFile);
		for (int i = 0; i < methods.length; i++) {
			debugclass.AddMethod(methods[i].name(), methods[i].descriptor(), i);
			// Relies on AddMethod appending the new method to the end of the methods vector.
			DBMethodItem item = (DBMethodItem) debugclass.getMethodsVector()
					.lastElement();
			methods[i].addLineNumberTable(item, thePool);
			methods[i].addLocalVariableTable(item, thePool);
		}
	}

	/**
	 * Needs ClassNameString, so copyStringsToStructures must have run. It must also run before
	 * findClassOffsets, which sizes the layout from interfacearray.length.
	 */
	public void buildInterfaceArray(JiBDB newDB) throws JiBDBException {
		interfacestringarray = newDB
				.buildInterfaceClassStrings(ClassNameString);
		interfacearray = new int[interfacestringarray.length];
		for (int i = 0; i < interfacestringarray.length; i++) {
			interfacearray[i] = newDB.classTag(interfacestringarray[i]);
			if (debugMessages)
				DebugState.out.println("Array value for "
						+ interfacestringarray[i] + " is " + interfacearray[i]);
		}

	}

	/**
	 * Both tables are reset to empty first, so interfaces and classes for which the database
	 * returns null write a zero-length interface table.
	 */
	public void buildInterfaceTable(JiBDB newDB) throws JiBDBException {
		String[][] methodnames = null;
		int i = 0;

		hashInterfaceTable = new byte[0][0];
		interfaceStrings = new String[0][0];
		if (isInterface) {
			return;
		}

		// Needs methodDispatchStrings from buildMethodDispatchTable, because getMethodRef below
		// looks each interface method up there and throws when it is missing.
		methodnames = newDB.buildInterfaceMethodStrings(ClassNameString);
		if (methodnames != null) {

			hashInterfaceTable = new byte[methodnames.length][2];
			interfaceStrings = methodnames;

			for (i = 0; i < interfaceStrings.length; i++) {
				// The hash key is interface name followed by method name+descriptor; only the low
				// 8 bits are kept.
				hashInterfaceTable[i][0] = (byte) newDB
						.interfaceMethodHash(interfaceStrings[i][1]
								+ interfaceStrings[i][0]);
				// The dispatch index fits in a byte because buildMethodDispatchTable allows at
				// most 127 entries.
				hashInterfaceTable[i][1] = (byte) getMethodRef(
						methodDispatchStrings, interfaceStrings[i][0]);
			}
		}
	}

	/**
	 * For each dispatch string, scans the local methods in order and sums their modified lengths,
	 * so a match's entry is its byte position in the image. Example: OffsetToMethodArray 105,
	 * method lengths 10 and 20, a match on the second gives 115.
	 */
	void buildMethodDispatchTable(JiBDB myDB, int OffsetToMethodArray)
			throws DisassemblerException, JiBDBException {
		String str = "bogus";

		methodDispatchStrings = myDB.buildMethodDispatchStrings(ClassNameString);
		methodDispatchTable = new short[methodDispatchStrings.length];

		// The cap keeps each index within a signed byte for hashInterfaceTable, and keeps the byte
		// count written as one byte (127*2 = 254) within range.
		if (methodDispatchStrings.length > 127) {
			DebugState.out
					.println("ERROR: Maximum Class Methods Allowed: 127, found: "
							+ methodDispatchStrings.length);
			throw new JiBDBException(
					"ERROR: Maximum Class Methods Allowed: 127, found: "
							+ methodDispatchStrings.length);
		}

		for (int i = 0; i < methodDispatchTable.length; i++) {
			// Every slot starts as the inherited marker; only local matches overwrite it.
			methodDispatchTable[i] = (short) 0xFF00;
		}

		for (int disindex = 0; disindex < methodDispatchStrings.length; disindex++) {
			// Offset restarts for every dispatch entry because it is recomputed by walking the
			// methods from the first one.
			int offset = OffsetToMethodArray;
			boolean methodmatch = false;
			for (int methindex = 0; (methindex < methods.length)
					&& (methodmatch == false); methindex++) {
				str = methods[methindex].name() + methods[methindex].descriptor();
				if (str.equals(methodDispatchStrings[disindex])) {
					if (methods[methindex].isNative()) {
						int natmethnum = myDB.nativeMethodTag(ClassNameString,
								methods[methindex].name(), methods[methindex]
										.descriptor());
						// High byte 0xFE flags a native method; the low byte carries the native
						// tag, so tags above 255 lose their high bits.
						methodDispatchTable[disindex] = (short) (0xFE00 | ((natmethnum & 0x00FF)));
						DebugState.out.println("MethodDispatch: "
								+ methodDispatchStrings[disindex]
								+ " is a native method in this class.");
					} else {
						if (debugMessages)
							DebugState.out.println("MethodDispatch: " + str
									+ " is local.");
						methodDispatchTable[disindex] = (short) offset;
						methodmatch = true;
					}
				}
				// Advances past the current method even on a match, but the loop condition stops
				// right after a local match, so the value already stored is not affected.
				offset += methods[methindex].getModifiedLength();
			}
			if ((!methodmatch) && (debugMessages))
				DebugState.out.println("MethodDispatch: "
						+ methodDispatchStrings[disindex]
						+ " is in a superclass.");
		}
	}

	/**
	 * Must run after copyStringsToStructures because it needs ClassNameString. The offsets it
	 * builds are written unchanged by writeNewClass and writeRomImage.
	 */
	public void buildStringBlock() {
		Vector tmpvec = new Vector();
		tmpvec.addElement(ClassNameString.replace('/', '.'));
		int i;
		// Starts at 1 because pool slot 0 is unused in the class-file format.
		for (i = 1; i < thePool.howMany(); i++) {
			PoolEntry pe;
			pe = thePool.read(i);

			if (pe.tag() == PoolEntry.cString) {
				// A String constant holds the index of a UTF8 entry; the text comes from that
				// entry.
				pe = thePool.read(pe.readString());
				tmpvec.addElement(pe.readUTF8());
			}
			// Long and double constants take two pool slots, so the following index is skipped.
			if ((pe.tag() == PoolEntry.cDouble) || (pe.tag() == PoolEntry.cLong))
				i++;
		}
		StringBlock = new String[tmpvec.size()];
		tmpvec.copyInto(StringBlock);

		StringBlockOffsets = new short[StringBlock.length];

		for (i = 0; i < StringBlock.length; i++) {
			// Counts the remaining offset entries after entry i, then adds the writeUTF size (2 +
			// bytes) of each earlier string. Example: strings "A" and "BC" give offsets 2 and 3.
			int length = (StringBlock.length - i - 1) * 2;
			for (int j = 0; j < i; j++) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos2 = new DataOutputStream(baos);
					dos2.writeUTF(StringBlock[j]);
					dos2.flush();
					byte[] temparr = baos.toByteArray();
					length += temparr.length;
				} catch (IOException e) {
					throw new DisassemblerException("Failure: " + e);
				}
			}
			StringBlockOffsets[i] = (short) length;
		}
	}

	/**
	 * Counts parameters in a method descriptor, one per reference, array, or B/C/S/I/Z type; F, J
	 * and D fall to default and are not counted. Example: "(ILjava/lang/String;[[JD)V" gives 3: I,
	 * the String, and the long array.
	 */
	public int calcNumberOfArgs(String descriptor) {
		int numberOfArgs = 0;
		int i = descriptor.indexOf('(');

		if (i < 0)
			return 0; // invalid descriptor

		i++; // advance past '('

		// Stops at the last ')', so the return type is never examined.
		for (; i < descriptor.length() && i < descriptor.lastIndexOf(')'); i++) {
			switch (descriptor.charAt(i)) {

			case 'L': // References
				numberOfArgs++;
				// Jumps to the ';' closing the class name; the loop's i++ then steps past it.
				i = descriptor.indexOf(';', i);
				if (i < 0)
					i = descriptor.length();
				break;

			case '[': // Array
				numberOfArgs++;
				// Skip all dimensions and the element type
				while (i + 1 < descriptor.length()
						&& descriptor.charAt(i + 1) == '[')
					i++;
				// Moves onto the element type; only a class element type needs its name skipped.
				i++;
				if (i < descriptor.length() && descriptor.charAt(i) == 'L') {
					i = descriptor.indexOf(';', i);
					if (i < 0)
						i = descriptor.length();
				}
				break;

			case 'B':
			case 'C':
			case 'S':
			case 'I':
			case 'Z': // Ints
				numberOfArgs++;
				break;

			default:
				// Just ignore other arguments.
				break;
			}
		}
		return numberOfArgs;
	}

	/**
	 * Only the first <clinit> method is checked; a class without one passes.
	 */
	public boolean checkReferences(Hashtable resolvedNames) {
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].name().equals("<clinit>"))
				return methods[i].checkReferences(resolvedNames, thePool,
						ClassNameString);
		}
		return true;
	}

	/**
	 * Shows a modal AWT load dialog and returns the chosen directory and file name joined. A
	 * cancelled dialog throws.
	 */
	public static File chooseFile() {
		// Blocks until the modal dialog closes; getFile() is null when the user cancels.
		FileDialog fd;

		fd = new FileDialog(new Frame(), "Please choose a file:",
				FileDialog.LOAD);
		fd.show();
		if (fd.getFile() == null)
			throw new DisassemblerException("No file chosen");
		return new File(fd.getDirectory(), fd.getFile());
	}

	/**
	 * Resolves names to strings in the class, its members and each pool entry, so later steps can
	 * use name() and descriptor() directly. Needs the pool and all member tables to be read first.
	 */
	public void copyStringsToStructures() throws DisassemblerException {
		ClassNameString = thePool.readUTF8(thisClass.nameIndex());
		// A null superClass (index 0 in the file) becomes java/lang/Object.
		if (superClass != null)
			SuperClassNameString = thePool.readUTF8(superClass.nameIndex());
		else
			SuperClassNameString = "java/lang/Object";

		int i;
		PoolEntry pe;
		for (i = 0; i < methods.length; i++)
			methods[i].copyStringsToStructures(thePool);
		for (i = 0; i < fields.length; i++)
			fields[i].copyStringsToStructures(thePool);
		for (i = 0; i < interfaces.length; i++)
			interfaces[i].copyStringsToStructures(thePool);
		for (i = 1; i < thePool.howMany(); i++) {
			pe = thePool.read(i);
			pe.copyStringsToStructures(thePool);
			if (pe.tag() == PoolEntry.cDouble || pe.tag() == PoolEntry.cLong)
				i++;
		}
	}

	/**
	 * Classifies each field and adds up slot counts. Non-final statics and all instance fields are
	 * always counted. A static final is counted only if the first <clinit> references it;
	 * otherwise it stays unclassified and gets no slot. The counters are never reset, so this must
	 * run once per instance, as disassemble does.
	 */
	private void countFields() {
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isStatic()) {
				/* Check is Final / Const */
				if (fields[i].isFinal()) {
					for (int j = 0; j < methods.length; j++) {
						if (methods[j].name().equals("<clinit>")) {
							if (debugMessages) {
								DebugState.out.println("M: "
										+ methods[j].name()
										+ methods[j].descriptor());
							}
							if (methods[j].isFieldReferenced(
									fields[i].name(), thePool)) {
								if (debugMessages) {
									DebugState.out
											.println(fields[i].name()
													+ " was referenced in "
													+ methods[j].name());
								}
								fields[i].setStaticField(true);
								staticFieldCount++;
								if (fields[i].isDoubleSize()) {
									staticFieldCount++;
								}
								// Leaves the method scan as soon as one <clinit> references the
								// field, so it is counted at most once.
								break; // Go to next field...
							}
						}
					}
				} else {
					fields[i].setStaticField(true);
					staticFieldCount++;
					if (fields[i].isDoubleSize()) {
						staticFieldCount++;
					}
				}
			} else {
				fields[i].setInstanceField(true);
				instanceFieldCount++;
				if (fields[i].isDoubleSize()) {
					instanceFieldCount++;
				}
			}
		}
	}

	/**
	 * Turns a field descriptor into Java type text; only the first character selects a primitive.
	 * Example: "Ljava/lang/String;" drops the leading L and final character to give
	 * "java.lang.String".
	 */
	public String decodeDescriptor(String d) {

		if (d.startsWith("B")) {
			return ("byte");
		} else if (d.startsWith("C")) {
			return ("char");
		} else if (d.startsWith("D")) {
			return ("double");
		} else if (d.startsWith("F")) {
			return ("float");
		} else if (d.startsWith("I")) {
			return ("int");
		} else if (d.startsWith("J")) {
			return ("long");
		} else if (d.startsWith("S")) {
			return ("short");
		} else if (d.startsWith("Z")) {
			return ("boolean");
		} else if (d.startsWith("V")) {
			return ("void");
		} else if (d.startsWith("L")) {
			String r = d.substring(1, d.length() - 1);
			r = r.replace('/', '.');
			return r;
		} else if (d.startsWith("[")) {
			// The last '[' index plus one equals the dimension count, since all brackets come
			// first. Example: "[[I" gives 2 dimensions and "int[][]".
			int dimensions = d.lastIndexOf('[') + 1; // Account for
			// 0-indexing.
			String type = decodeDescriptor(d.substring(dimensions));
			for (int i = 0; i < dimensions; i++) {
				type = type + "[]";
			}
			return type;
		} else
			throw new ClassFormatError("Unrecognized Type: " + d);

	}

	/**
	 * Reads each class-file section in on-disk order, since each reader consumes the stream where
	 * the previous one stopped. Then it resolves names and classifies fields. It must finish
	 * before any database, layout or output method is used.
	 */
	public void disassemble() throws IOException, DisassemblerException {
		readMagic();
		readMinorVersion();
		readMajorVersion();
		readConstantPool();
		readAccessFlags();
		readClass();
		readSuperclass();
		readInterfaces();
		readFields();
		readMethods(thePool);
		readAttributes();
		copyStringsToStructures();
		countFields();

	}

	/**
	 * Order matters: buildInterfaceArray before findApplicationOffsets, because findClassOffsets
	 * sizes the interface array. That sets methodsCountOffset, which the dispatch table needs. The
	 * dispatch strings must exist before buildInterfaceTable looks methods up in them.
	 */
	public void doAllModifications(JiBDB apiDB) throws JiBDBException,
			DisassemblerException {
		buildStringBlock();
		stripUselessEntries();
		buildInterfaceArray(apiDB);
		findApplicationOffsets();
		buildMethodDispatchTable(apiDB, methodsCountOffset);
		buildInterfaceTable(apiDB);
	}

	/**
	 * Also computes the class offsets; main is accepted only if it is static.
	 */
	public void findApplicationOffsets() throws DisassemblerException {
		findClassOffsets();
		int offset;

		// methodAndDescriptorOffset returns -1 when nothing matches; narrowing to short keeps -1,
		// so the test fails and mainOffset keeps its old value.
		if ((offset = (short) methodAndDescriptorOffset("main([Ljava/lang/String;)V",
				true)) >= 0) {
			mainOffset = (short) (offset + methodsCountOffset);
		}
		if (debugMessages)
			DebugState.out.println("MainOffset " + mainOffset);

	}

	/**
	 * Lays out the image as modified pool, interface array, then methods. Example: modified pool
	 * length 100 and two interfaces give interfaceArrayOffset 100 and methodsCountOffset 105.
	 */
	public void findClassOffsets() throws DisassemblerException {
		interfaceArrayOffset = (short) thePool.getModifiedLength();
		methodsCountOffset = (short) (interfaceArrayOffset + 1);
		methodsCountOffset += interfacearray.length * 2;

		int offset;
		if ((offset = (short) methodAndDescriptorOffset("<clinit>()V", false)) >= 0) {
			clinitOffset = (short) (offset + methodsCountOffset);
		}

		String initStr = "<init>()V";
		// Reset from the real flags on each call, so a repeated call does not keep an older 0x8000
		// mark.
		fake_access_flags = access_flags;
		// Loop over all local methods, look for <init>()V.
		for (int i = 0; i < methods.length; i++) {
			String tempstr = methods[i].name() + methods[i].descriptor();
			if (initStr.equals(tempstr)) {
				// The 0x8000 mark is set even for a private <init>()V, but only a non-private one
				// gets an initOffset.
				fake_access_flags |= 0x8000;
				// Now check if it is **not** private:
				if (!methods[i].isPrivate()) {
					// This returns the first <init>()V in method order, the same one this loop is
					// examining when methods hold a single match.
					if ((offset = (short) methodAndDescriptorOffset(
							initStr, false)) >= 0) {
						initOffset = (short) (offset + methodsCountOffset);
					}
				} else if (debugMessages) {
					DebugState.out.println("Found private <init>()V in class: "
							+ ClassNameString);
				}
			}
		}

		if (debugMessages) {
			DebugState.out.println("Fake access flags: "
					+ Integer.toHexString((fake_access_flags & 0x0000FFFF)));
			DebugState.out.println("Real access flags: "
					+ Integer.toHexString((access_flags & 0x0000FFFF)));
			if (initOffset == 0) {
				DebugState
						.out
						.println("initOffset is zero, no method <init>()V found.");
			}
			if (clinitOffset == 0) {
				DebugState
						.out
						.println("clinitOffset is zero, no method <clinit>()V found.");
			}
		}

	}

	/**
	 * Sums the per-method counts reported by MethodInfo.
	 */
	public int get16BitConstantPoolOffsetCount() {
		int count = 0;
		for (int i = 0; i < methods.length; i++) {
			count += methods[i].get16BitConstantPoolOffsetCount();
		}
		return count;
	}

	/**
	 * Builds a Java-style parameter list from the method's descriptor. Example:
	 * "(I[Ljava/lang/String;)V" gives "int, java.lang.String[]". An unrecognized character throws
	 * ClassFormatError. A descriptor whose parsing runs past the end returns whatever was built
	 * before the index error.
	 */
	public String getArguments(MethodInfo mi) {
		String descriptor = thePool.readUTF8(mi.descriptorIndex());
		String params = descriptor.substring(1, descriptor.indexOf(")"));
		String result = "";
		try {
			int i = 0;
			int argCount = 0;
			while (i < params.length()) {
				char c = params.charAt(i);
				switch (c) {
				case 'L':
					if (argCount++ != 0) {
						result += ", ";
					}
					// Takes the slash-separated class name between 'L' and ';' and converts it to
					// dotted form.
					String o = params.substring(i + 1, params.indexOf(';', i));
					result += o.replace('/', '.');
					i = params.indexOf(';', i) + 1;

					break;
				case '[':
					if (argCount++ != 0) {
						result += ", ";
					}
					int dimensions = 0;
					// Counts and skips every leading '[' before decoding the element type once and
					// adding one "[]" per dimension.
					while (params.charAt(i) == '[') {
						i++;
						dimensions++;
					}

					char t = params.charAt(i);
					String type;
					if (t == 'L') {
						type = decodeDescriptor(params.substring(i, params
								.indexOf(";", i) + 1));
						i = params.indexOf(";", i) + 1;
					} else {
						type = decodeDescriptor(String.valueOf(t));
						i++;
					}
					for (int j = 0; j < dimensions; j++) {
						type += "[]";
					}
					result += type;
					break;
				case 'I':
				case 'B':
				case 'C':
				case 'S':
				case 'Z':
				case 'F':
				case 'D':
				case 'J':
					if (argCount++ != 0) {
						result += ", ";
					}
					result += decodeDescriptor(String.valueOf(c));
					i++;
					break;
				case 'V':
					i++;
					break;
				default:
					throw new ClassFormatError("Bad Parameter String: "
							+ params + " " + c);
				}

			}
		} catch (StringIndexOutOfBoundsException e) {

		}
		return result;
	}

	public String getClassName() {
		return ClassNameString;
	}

	/**
	 * Returns the text form of the first Code attribute. Returns "" for abstract or native
	 * methods, or when reading that attribute fails.
	 */
	public String getCode(MethodInfo mi) {
		CodeAttribute theCode = null;
		AttributeInfo[] mAttributes = mi.getAttributes();
		for (int i = 0; i < mAttributes.length; i++) {
			String name = thePool.readUTF8(mAttributes[i].nameIndex());
			if (name.equals("Code")) {
				try {
					theCode = new CodeAttribute(mAttributes[i]);
				} catch (IOException e) {
					DebugState.out
							.println("Exception occured in getCode()");
					DebugState.out.println(e);
				}
				break;
			}
		}
		if (theCode != null) {
			return theCode.toString();
		} else {
			return "";
		}
	}

	public int getCodeLength() {
		int returnval = 0;
		for (int i = 0; i < methods.length; i++) {
			returnval += methods[i].getCodeLength(thePool);
		}
		return returnval;
	}

	/**
	 * Produces " throws A, B" in dotted names from the first Exceptions attribute, or "" when
	 * there is none or it can't be read.
	 */
	public String getExceptions(MethodInfo mi) {
		ExceptionsAttribute theExceptions = null;
		String result = "";

		AttributeInfo[] mAttributes = mi.getAttributes();

		for (int i = 0; i < mAttributes.length; i++) {
			String name = thePool.readUTF8(mAttributes[i].nameIndex());
			if (name.equals("Exceptions")) {
				try {
					theExceptions = new ExceptionsAttribute(mAttributes[i]);
				} catch (IOException e) {
				}
				break;
			}
		}

		if (theExceptions != null) {
			for (int j = 0; j < theExceptions.howMany(); j++) {
				if (j == 0) {
					result += " throws ";
				} else {
					result += ", ";
				}
				ClassInfo ci = thePool.readClassInfo(theExceptions
						.getIndex(j));
				result += thePool.readUTF8(ci.nameIndex()).replace('/',
						'.');
			}
		}
		return result;
	}

	/**
	 * Lists only fields countFields marked static or instance; the first pass sizes the array so
	 * the second pass fills it with no gaps.
	 */
	public String[][] getFieldStrings() {
		int count = 0;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isStaticField() || fields[i].isInstanceField())
				count++;
		}
		String[][] retarr = new String[count][2];

		int index = 0;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].isStaticField() || fields[i].isInstanceField()) {
				retarr[index][0] = fields[i].name();
				retarr[index][1] = fields[i].descriptor();
				index++;
			}
		}
		return retarr;
	}

	public String getFileName() {
		return FileNameString;
	}

	/**
	 * Must match, byte for byte, what writeNewClass writes after its leading 2-byte length, which
	 * is excluded. Example: empty dispatch and interface tables with the single string "A" give
	 * 23.
	 */
	public int getInfoBlockLength() {
		int length = 0;
		length += 1; // Class tag, high byte
		length += 1; // Class tag, low byte
		length += 2; // Superclass tag
		length += 1; // Static Fields
		length += 1; // Instance Fields
		length += 2; // <clinit>()V offset
		length += 2; // <init>()V offset
		length += 2; // Fake_access_flags
		length += 2; // interfaceArrayOffset
		length += 1; // Length of Method Dispatch Table
		length += methodDispatchTable.length * 2; // Method Dispatch Table
		length += 1; // Length of Hash Interface Table
		length += hashInterfaceTable.length * 2; // Interface Table
		length += 2; // Length of String Block
		length += StringBlock.length * 2; // String Block Offsets
		for (int i = 0; i < StringBlock.length; i++) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(StringBlock[i]);
				dos.flush();
				byte[] temparr = baos.toByteArray();
				length += temparr.length;
			} catch (IOException e) {
				throw new DisassemblerException("Fail: " + e);
			}
		}
		return length;
	}

	public int getInstanceFieldCount() {
		return instanceFieldCount;
	}

	/**
	 * Size of the parsed class from the constant pool onward; the magic and version bytes are not
	 * included. Each fixed 2 covers a u2 item such as access flags, this class, super class, or a
	 * count.
	 */
	public int getLength() throws IOException {
		int length = 0;
		length += thePool.getLength();
		length += 2;
		length += 2;
		length += 2;
		length += 2;
		for (int i = 0; i < interfaces.length; i++) {
			length += interfaces[i].getLength();
		}
		length += 2;
		for (int i = 0; i < fields.length; i++) {
			length += fields[i].getLength();
		}
		length += 2;
		for (int i = 0; i < methods.length; i++) {
			length += methods[i].getLength();
		}
		length += 2;
		for (int i = 0; i < attributes.length; i++) {
			length += attributes[i].getLength();
		}
		return length;
	}

	public int getMainOffset() {
		return mainOffset;
	}

	public int getMethodCount() {
		return methods.length;
	}

	/**
	 * Returns the first index whose string equals methdes exactly, and throws when none does.
	 */
	int getMethodRef(String[] methodarr, String methdes) throws JiBDBException {
		for (int i = 0; i < methodarr.length; i++) {
			if (methdes.equals(methodarr[i])) {
				return i;
			}
		}
		throw new JiBDBException("getMethodRef() failed for " + methdes);
	}

	public String[][] getMethodStrings() {
		String[][] retarr = new String[methods.length][2];
		for (int i = 0; i < methods.length; i++) {
			retarr[i][0] = methods[i].name();
			retarr[i][1] = methods[i].descriptor();
		}
		return retarr;
	}

	/**
	 * Counts entries kept by stripUselessEntries; a kept long or double counts once, though it
	 * advances poolEntryTranslation by two.
	 */
	public int getModifiedConstantPoolCount() {
		int count = 0;
		PoolEntry pe;

		for (int i = 1; i < thePool.howMany(); i++) {
			pe = thePool.read(i);
			if (thePool.isMark(i))
				count++;
			if ((pe.tag() == PoolEntry.cDouble) || (pe.tag() == PoolEntry.cLong))
				i++;
		}

		return count;
	}

	public int getModifiedConstantPoolLength() {
		return thePool.getModifiedLength();
	}

	/**
	 * Pool, interface count byte, 2 bytes per interface, then every method's modified length. The
	 * same sums findClassOffsets and methodAndDescriptorOffset use.
	 */
	public int getModifiedLength() throws DisassemblerException {
		int length = 0;
		length += thePool.getModifiedLength();
		length += 1;
		length += interfacearray.length * 2;
		for (int i = 0; i < methods.length; i++) {
			length += methods[i].getModifiedLength();
		}
		return length;
	}

	/**
	 * Adds String.length() of each UTF8 entry, which counts UTF-16 chars, not encoded bytes.
	 */
	public int getNumChars() {
		PoolEntry pe;
		int returnval = 0;
		for (int i = 1; i < thePool.howMany(); i++) {
			pe = thePool.read(i);
			if (pe.tag() == PoolEntry.cUTF8) {
				returnval += thePool.readUTF8(i).length();
			}
			if ((pe.tag() == PoolEntry.cDouble) || (pe.tag() == PoolEntry.cLong))
				i++;
		}
		return returnval;
	}

	public int getNumStrings() {
		PoolEntry pe;
		int returnval = 0;
		for (int i = 1; i < thePool.howMany(); i++) {
			pe = thePool.read(i);
			if (pe.tag() == PoolEntry.cUTF8) {
				thePool.readUTF8(i);
				returnval += 1;
			}
			if ((pe.tag() == PoolEntry.cDouble) || (pe.tag() == PoolEntry.cLong))
				i++;
		}
		return returnval;
	}

	/**
	 * Decodes whatever follows ')' in the descriptor; "()V" gives "void".
	 */
	public String getReturnType(MethodInfo mi) {
		String descriptor = thePool.readUTF8(mi.descriptorIndex());
		return decodeDescriptor(descriptor.substring(descriptor.indexOf(')') + 1));
	}

	/**
	 * Index of run()V in methodDispatchStrings, so buildMethodDispatchTable must have run; throws
	 * when the class has no such slot.
	 */
	public int getRunMethodDispatchNumber() throws DisassemblerException {
		for (int i = 0; i < methodDispatchStrings.length; i++) {
			if (methodDispatchStrings[i].equals("run()V")) {
				return i;
			}
		}
		throw new DisassemblerException("run()V method not found.");
	}

	public int getStaticFieldCount() {
		return staticFieldCount;
	}

	public int getStringBlockCount() {
		return StringBlock.length;
	}

	/**
	 * Same string-block bytes as the tail of getInfoBlockLength, including the 2-byte length
	 * prefix.
	 */
	public int getStringBlockLength() {
		int length = 0;
		length += 2; // Length of String Block
		length += StringBlock.length * 2; // String Block Offsets
		for (int i = 0; i < StringBlock.length; i++) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(baos);
				dos2.writeUTF(StringBlock[i]);
				dos2.flush();
				byte[] temparr = baos.toByteArray();
				length += temparr.length;
			} catch (IOException e) {
				throw new DisassemblerException("failure: " + e);
			}
		}
		return length;
	}

	public int getUncaughtExceptionMethodDispatchNumber()
			throws DisassemblerException {
		for (int i = 0; i < methodDispatchStrings.length; i++) {
			if (methodDispatchStrings[i]
					.equals("uncaughtException(Ljava/lang/Thread;Ljava/lang/Throwable;)V")) {
				return i;
			}
		}
		throw new DisassemblerException(
				"uncaughtException(Ljava/lang/Thread;Ljava/lang/Throwable;)V method not found.");
	}

	public boolean hasReturnValue(String descriptor) {
		int i = descriptor.lastIndexOf(')');

		if (i < 0)
			return false; // invalid descriptor string

		if (descriptor.charAt(i + 1) != 'V')
			return true;
		else
			return false;
	}

	/**
	 * Requires both the exact main signature and the static flag, the same test
	 * findApplicationOffsets applies.
	 */
	public boolean isApplication() {
		for (int i = 0; i < methods.length; i++) {
			String methname = methods[i].name() + methods[i].descriptor();
			if (methname.equals("main([Ljava/lang/String;)V")
					&& (methods[i].isStatic())) {
				return true;
			}
		}
		return false;
	}

	public boolean isArray(String descriptor) {
		if (descriptor.charAt(0) == '[')
			return true;
		else
			return false;
	}

	/**
	 * Returns the byte offset of the first match from the start of the method array, by summing
	 * the modified lengths of the methods before it. Example: lengths 10 and 20 and a match on the
	 * third method give 30; -1 means no match.
	 */
	int methodAndDescriptorOffset(String namedes, boolean mustBeStatic)
	// Return an offset -- not an index.
			throws DisassemblerException {
		int offset = 0;

		for (int i = 0; i < methods.length; i++) {
			String str = methods[i].name();
			str += methods[i].descriptor();
			if (str.equals(namedes)
					&& ((!mustBeStatic) || (methods[i].isStatic()))) {
				return offset;
			} else {
				offset += methods[i].getModifiedLength();
			}
		}
		return -1;
	}

	/**
	 * Prints imports, class header, fields and methods in Java source order, then closes the class
	 * and appends the pool dump inside a block comment.
	 */
	public void output() {
		if (debugMessages) {
			writeImports();
			writeAccess();
			writeClassName();
			writeSuperclass();
			writeInterfaces();
			writeFields();
			writeMethods();
			theOutput.println("}");
			theOutput.println("\n/*\n" + thePool + "\n*/");
		}
	}

	public void printInterfaceArray() {
		if ((interfacestringarray == null) || (interfacearray == null)) {
			return;
		}
		DebugState.out.println("Interface Array");
		for (int i = 0; i < interfacearray.length; i++) {
			// Shows only the low byte of each tag.
			DebugState.out.print(Integer.toHexString((interfacearray[i]
					& 0x000000FF))
					+ " ");
			DebugState.out.println("  " + interfacestringarray[i]);
		}
	}

	public void printInterfaceTable() {
		if ((interfaceStrings == null) || (hashInterfaceTable == null)) {
			return;
		}

		DebugState.out.println("Interface Dispatch Table");
		for (int i = 0; i < hashInterfaceTable.length; i++) {
			DebugState.out.print(Integer.toHexString(hashInterfaceTable[i][0])
					+ ":");
			DebugState.out.print(Integer.toHexString(hashInterfaceTable[i][1]));
			DebugState.out.print("  " + interfaceStrings[i][0]);
			DebugState.out.println(", from interface " + interfaceStrings[i][1]);
		}
	}

	public void printMethodDispatchTable() {
		String numstr = new String();
		if ((methodDispatchStrings == null) || (methodDispatchTable == null)) {
			return;
		}
		DebugState.out.println("Method Dispatch Table");
		for (int i = 0; i < methodDispatchTable.length; i++) {
			numstr = "";
			// Shifts by 12, 8, 4 and 0 bits and masks one nibble each time, so every entry prints
			// as four hex digits. Example: 0xFF00 prints "ff00", offset 105 prints "0069".
			for (int j = 0; j < 4; j++) {
				numstr += Integer
						.toHexString((methodDispatchTable[i] >> (3 - j)
								* 4) & 0xF);
			}

			DebugState.out.println(methodDispatchStrings[i] + ":" + numstr);
		}
	}

	public void printStats() {
		DebugState.out.println("Static field count: " + getStaticFieldCount());
		DebugState.out.println("Instance field count: "
				+ getInstanceFieldCount());
	}

	public void printStringBlock() {
		if ((StringBlock == null)) {
			return;
		}
		DebugState.out.println("String Block");
		for (int i = 0; i < StringBlock.length; i++) {
			DebugState.out.println(Integer.toHexString(i) + ": "
					+ StringBlock[i]);
		}
	}

	void readAccessFlags() throws IOException {
		access_flags = theInput.readShort();
		// Bits follow the class-file access flags: 0x0001 public, 0x0010 final, 0x0200 interface,
		// 0x0400 abstract, 0x0020 stored as isSpecial.
		isPublic = ((access_flags & 0x0001) != 0);
		isFinal = ((access_flags & 0x0010) != 0);
		isInterface = ((access_flags & 0x0200) != 0);
		isAbstract = ((access_flags & 0x0400) != 0);
		isSpecial = ((access_flags & 0x0020) != 0);

		// Signal an error for illegal combinations of the final bit
		// with the abstract or interface bits.
		if (isAbstract && isFinal) {
			throw new ClassFormatError("This class is abstract and final!");
		}

		if (isFinal && isInterface) {
			throw new ClassFormatError("This interface is final!");
		}
	}

	/**
	 * Returns bytes consumed: 2 for the count plus each attribute's own reported length.
	 */
	int readAttributes() throws IOException {
		attributes = new AttributeInfo[theInput.readUnsignedShort()];
		int attributeLength = 2;
		for (int i = 0; i < attributes.length; i++) {
			attributes[i] = new AttributeInfo(theInput);
			attributeLength += attributes[i].getAttributeLength();
		}
		return attributeLength;
	}

	void readClass() throws IOException {
		this_class = theInput.readUnsignedShort();
		thisClass = thePool.readClassInfo(this_class);
	}

	int readConstantPool() throws IOException {
		thePool = new ConstantPool(theInput);
		// Adds 2 to the pool's own length for the constant_pool_count field.
		return thePool.getLength() + 2;
	}

	int readFields() throws IOException {
		int fieldLength = 2;
		fields = new FieldInfo[theInput.readUnsignedShort()];
		for (int i = 0; i < fields.length; i++) {
			fields[i] = new FieldInfo(theInput, thePool);
			fieldLength += fields[i].getFieldLength();
		}
		return fieldLength;
	}

	int readInterfaces() throws IOException {
		int length = theInput.readUnsignedShort();
		interfaces = new ClassInfo[length];
		interface_indices = new int[length];
		for (int i = 0; i < interfaces.length; i++) {
			int index = theInput.readUnsignedShort();
			interface_indices[i] = index;
			interfaces[i] = thePool.readClassInfo(index);
		}
		// Two bytes for the count plus two per class index.
		return 2 + (interfaces.length * 2);
	}

	void readMagic() throws IOException {
		magic = theInput.readInt();
		// readInt returns a signed value; the int literal 0xCAFEBABE is the same negative value,
		// so the comparison is exact.
		if (magic != 0xCAFEBABE) {
			throw new ClassFormatError("Incorrect Magic Number: " + magic);
		}
	}

	void readMajorVersion() throws IOException {
		major_version = theInput.readUnsignedShort();
		// Together with readMinorVersion, only version 45.3 class files are accepted.
		if (major_version != 45) {
			throw new ClassFormatError("Major Version not 45");
		}
	}

	/**
	 * The parameter hides the field of the same name; disassemble passes the field itself, so both
	 * are the same pool.
	 */
	int readMethods(ConstantPool thePool) throws IOException {
		methods = new MethodInfo[theInput.readUnsignedShort()];
		for (int i = 0; i < methods.length; i++) {
			methods[i] = new MethodInfo(theInput, thePool);
			thePool.readUTF8(methods[i].nameIndex());
		}
		return 0;
	}

	void readMinorVersion() throws IOException {
		minor_version = theInput.readUnsignedShort();
		if (minor_version != 3) {
			throw new ClassFormatError("Minor Version not 3");
		}
	}

	void readSuperclass() throws IOException {
		super_class = theInput.readUnsignedShort();
		// Index 0 has no pool entry; copyStringsToStructures and AddClassToDB treat the null as
		// java/lang/Object.
		if (super_class == 0) {

			superClass = null; // This defaults to java/lang/Object

		} else {
			superClass = thePool.readClassInfo(super_class);
		}
	}

	/**
	 * Used only as a comment line in writeRomImage's header.
	 */
	public void setFileName(String name) {
		FileNameString = new String(name);
	}

	/**
	 * Decides which pool entries reach the image, and builds poolEntryTranslation. First every
	 * entry is marked, then class entries are unmarked, then methods re-mark the class entries
	 * they reference. Finally UTF8 and NameAndType entries are unmarked. Needs disassemble first,
	 * and must run before anything reads the marks.
	 */
	public void stripUselessEntries() throws DisassemblerException {
		PoolEntry pe;
		poolEntryTranslation = new int[thePool.howMany()];

		// First mark all entries as markable:
		for (int i = 1; i < thePool.howMany(); i++) {
			thePool.mark(i);
			pe = thePool.read(i);
			if ((pe.tag() == PoolEntry.cDouble) || (pe.tag() == PoolEntry.cLong))
				i++;
		}

		// Unmark all class entries.
		for (int i = 1; i < thePool.howMany(); i++) {
			pe = thePool.read(i);
			if (pe.tag() == PoolEntry.cClassInfo) {
				thePool.unmark(i);
			}
			if ((pe.tag() == PoolEntry.cDouble) || (pe.tag() == PoolEntry.cLong))
				i++;
		}

		// Let the methods mark the class entries they reference.
		for (int i = 0; i < methods.length; i++) {
			methods[i].markClassInfoRefs(thePool);
		}

		/*
		 * Remove the UTF8 and NameAndType entries.
		 */
		for (int i = 1; i < thePool.howMany(); i++) {
			pe = thePool.read(i);
			if ((pe.tag() == PoolEntry.cUTF8) || (pe.tag() == PoolEntry.cNameAndType))
				thePool.unmark(i);
			if ((pe.tag() == PoolEntry.cDouble) || (pe.tag() == PoolEntry.cLong))
				i++;
		}

		// Map each original index to its position in the stripped pool.
		int newposition = 1;
		for (int i = 1; i < thePool.howMany(); i++) {
			pe = thePool.read(i);
			// Unmarked entries get the index the next kept entry will use. Example: UTF8 at 1,
			// Integer at 2, Long at 3–4, String at 5 map to 1, 1, 2 and 4.
			poolEntryTranslation[i] = newposition;
			if (thePool.isMark(i)) {
				newposition++;
				// A kept long or double occupies two slots in the stripped pool as well.
				if ((pe.tag() == PoolEntry.cDouble) || (pe.tag() == PoolEntry.cLong))
					newposition++;
			}
			if ((pe.tag() == PoolEntry.cDouble) || (pe.tag() == PoolEntry.cLong))
				i++;
		}

	}

	public void verifyByteCodes() throws DisassemblerException {
		for (int i = 0; i < methods.length; i++) {
			methods[i].verifyByteCodes();
		}
	}

	/**
	 * Prints the class modifiers and then either "interface " or "class ", ahead of the name from
	 * writeClassName.
	 */
	public void writeAccess() {
		if (isPublic)
			theOutput.print("public ");
		if (isFinal)
			theOutput.print("final ");
		if (isAbstract)
			theOutput.print("abstract ");
		if (isInterface)
			theOutput.print("interface ");
		else
			theOutput.print("class ");
	}

	public void writeClassName() {
		String name = thePool.readUTF8(thisClass.nameIndex());
		theOutput.print(name + " ");
	}

	public void writeFields() {
		for (int i = 0; i < fields.length; i++) {
			theOutput.print("  ");
			if (fields[i].isPublic())
				theOutput.print("public ");
			if (fields[i].isPrivate())
				theOutput.print("private ");
			if (fields[i].isProtected())
				theOutput.print("protected ");
			if (fields[i].isStatic())
				theOutput.print("static ");
			if (fields[i].isVolatile())
				theOutput.print("volatile ");
			if (fields[i].isTransient())
				theOutput.print("transient ");
			if (fields[i].isFinal())
				theOutput.print("final ");

			String descriptor = thePool
					.readUTF8(fields[i].descriptorIndex());
			theOutput.print(decodeDescriptor(descriptor) + " ");
			theOutput.print(thePool.readUTF8(fields[i].nameIndex()));
			theOutput.println(";");
		}
	}

	/**
	 * Lists every class named in the pool as an import, except java.lang classes and the class
	 * itself.
	 */
	public void writeImports() {
		PoolEntry pe = null;
		String thisname = thePool.readUTF8(thisClass.nameIndex()).replace('/', '.');

		for (int i = 1; i < thePool.howMany(); i++) {
			pe = thePool.read(i);

			if (pe.tag() == PoolEntry.cClassInfo) {
				ClassInfo ci = pe.readClassInfo();
				/* Print name here */
				String name = thePool.readUTF8(ci.nameIndex());
				name = name.replace('/', '.');
				if (!name.startsWith("java.lang.")) {
					if (!name.equals(thisname)) {
						theOutput.println("import " + name + ";");
					}
				}
			} else if (pe.tag == PoolEntry.cDouble || pe.tag == PoolEntry.cLong) {
				// Skips the second slot of a long or double, which holds no entry of its own.
				i++; // Long and double entries occupy 2 slots.
			}
		}
		theOutput.println();
	}

	public void writeInterfaces() {
		if (interfaces.length > 0) {
			String name = thePool.readUTF8(interfaces[0].nameIndex());
			theOutput.print("implements " + name + " ");
			for (int i = 1; i < interfaces.length; i++) {
				name = thePool.readUTF8(interfaces[i].nameIndex());
				theOutput.print(", " + name);
			}
		}
		// Always opens the class body, even when no implements clause was printed.
		theOutput.println(" {\n");
	}

	/**
	 * Each method's line-number and local-variable tables come first, then its header and its
	 * bytecode listing.
	 */
	public void writeMethods() {
		for (int i = 0; i < methods.length; i++) {
			methods[i].printLineNumberTable(thePool);
			methods[i].printLocalVariableTable(thePool);
			theOutput.println();
			theOutput.print("  ");
			if (methods[i].isPublic())
				theOutput.print("public ");
			if (methods[i].isPrivate())
				theOutput.print("private ");
			if (methods[i].isProtected())
				theOutput.print("protected ");
			if (methods[i].isStatic())
				theOutput.print("static ");
			if (methods[i].isNative())
				theOutput.print("native ");
			if (methods[i].isSynchronized())
				theOutput.print("synchronized ");
			if (methods[i].isAbstract())
				theOutput.print("abstract ");

			theOutput.print(getReturnType(methods[i]) + " ");
			theOutput.print(thePool.readUTF8(methods[i].nameIndex()));
			theOutput.print("(");
			theOutput.print(getArguments(methods[i]));
			theOutput.print(")");
			theOutput.print(getExceptions(methods[i]));

			theOutput.println(" {\n");
			theOutput.println(this.getCode(methods[i]));
			theOutput.println("  }\n");
		}
	}

	/**
	 * Writes the image in the same order getInfoBlockLength and findClassOffsets assume. That
	 * order is the info block, the kept pool entries, the interface array, then the methods.
	 * Returns the byte total, including the leading length short. doAllModifications must have
	 * run, since every table and offset used here comes from it.
	 */
	public int writeNewClass(DataOutputStream dos, JiBDB apiDB,
			UserNativeMethodTable unmt) throws JiBDBException,
			DisassemblerException {
		byte[] barr = new byte[2];
		int byteswritten = 0;

		try {
			dos.writeShort(getInfoBlockLength());
			byteswritten += 2;
			int classtag = apiDB.classTag(ClassNameString);
			// High byte first, the same big-endian order writeShort uses.
			barr[0] = (byte) ((classtag >> 8) & 0xFF);
			barr[1] = (byte) (classtag & 0xFF);
			dos.write(barr);
			byteswritten += barr.length;
			classtag = apiDB.classTag(SuperClassNameString);
			barr[0] = (byte) ((classtag >> 8) & 0xFF);
			barr[1] = (byte) (classtag & 0xFF);
			dos.write(barr);
			byteswritten += barr.length;
			// DataOutputStream.write(int) emits only the low 8 bits, so a slot count of 256 or
			// more would not survive.
			dos.write(staticFieldCount);
			byteswritten += 1;
			dos.write(instanceFieldCount);
			byteswritten += 1;
			dos.writeShort(clinitOffset);
			byteswritten += 2;
			dos.writeShort(initOffset);
			byteswritten += 2;
			dos.writeShort(fake_access_flags);
			byteswritten += 2;
			dos.writeShort(interfaceArrayOffset);
			byteswritten += 2;
			// The count byte holds the table's byte size, not its entry count.
			dos.write(methodDispatchTable.length * 2);
			byteswritten += 1;
			for (int i = 0; i < methodDispatchTable.length; i++) {
				dos.writeShort(methodDispatchTable[i]);
			}
			byteswritten += methodDispatchTable.length * 2;
			dos.write((hashInterfaceTable.length) * 2);
			byteswritten += 1;
			for (int i = 0; i < hashInterfaceTable.length; i++) {
				dos.write(hashInterfaceTable[i]);
			}
			byteswritten += hashInterfaceTable.length * 2;

			int length = 0;
			// This length leaves out its own 2 bytes. Example: the single string "A" gives 2 + 3 =
			// 5.
			length += StringBlockOffsets.length * 2;
			for (int i = 0; i < StringBlock.length; i++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(baos);
				dos2.writeUTF(StringBlock[i]);
				dos2.flush();
				byte[] temparr = baos.toByteArray();
				length += temparr.length;
			}
			dos.writeShort(length);
			byteswritten += 2;
			for (int i = 0; i < StringBlockOffsets.length; i++) {
				dos.writeShort(StringBlockOffsets[i]);
				byteswritten += 2;
			}
			for (int i = 0; i < StringBlock.length; i++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(baos);
				dos2.writeUTF(StringBlock[i]);
				dos2.flush();
				byte[] temparr = baos.toByteArray();
				dos.write(temparr);
				byteswritten += temparr.length;
			}

			// Only entries left marked by stripUselessEntries are written, in original order,
			// which is the order poolEntryTranslation numbers them.
			for (int i = 1; i < thePool.howMany(); i++) {
				if (thePool.isMark(i))
					byteswritten += thePool.writeEntry(i, dos, apiDB,
							methodDispatchStrings, StringBlock,
							ClassNameString, debugMessages, unmt);
				if ((thePool.read(i).tag() == PoolEntry.cDouble)
						|| (thePool.read(i).tag() == PoolEntry.cLong)) {
					i++;
				}
			}

			// Interface count fits in one byte; the tags follow as 2-byte values.
			dos.write(interfacearray.length);
			byteswritten++;
			for (int i = 0; i < interfacearray.length; i++) {
				dos.writeShort(interfacearray[i]);
			}
			byteswritten += interfacearray.length * 2;
			for (int i = 0; i < methods.length; i++) {
				if (debugMessages)
					DebugState.out.println("Writing Method: "
							+ methods[i].name() + methods[i].descriptor());
				byteswritten += methods[i].writeEntry(dos,
						poolEntryTranslation, apiDB);
			}

		} catch (IOException e) {
			throw new DisassemblerException("Failure writing " + ClassNameString + ": " + e);
		}
		return byteswritten;
	}

	// ---------------------------------------------------
	// ROM/Image Builder Section
	// ---------------------------------------------------
	public void writeRomImage(PrintWriter pw, JiBDB apiDB,
			UserNativeMethodTable unmt) throws JiBDBException,
			DisassemblerException {
		byte[] classtag = new byte[2];
		A51OutputStream a51 = new A51OutputStream(pw);
		DataOutputStream d = new DataOutputStream(a51);

		pw.println();
		pw.println("; " + FileNameString);
		pw.println("; SuperClass is " + SuperClassNameString);

		try {
			// Uses the simple name after the last '/'; example: "java/util/Foo" gives the label
			// ";Foo:".
			String labelname = ";";
			labelname += ClassNameString.substring(ClassNameString
					.lastIndexOf("/") + 1, ClassNameString.length());
			pw.println(labelname + ":");
			d.writeShort(getInfoBlockLength());
			int tag = apiDB.classTag(ClassNameString);
			classtag[0] = (byte) ((tag >> 8) & 0xFF);
			classtag[1] = (byte) (tag & 0xFF);
			d.write(classtag);
			tag = apiDB.classTag(SuperClassNameString);
			classtag[0] = (byte) ((tag >> 8) & 0xFF);
			classtag[1] = (byte) (tag & 0xFF);
			d.write(classtag);
			d.flush();
			pw.println();
			a51.resetCounter();

			d.write(staticFieldCount);
			d.write(instanceFieldCount);
			d.writeShort(clinitOffset);
			d.writeShort(initOffset);
			d.writeShort(fake_access_flags);
			d.writeShort(interfaceArrayOffset);
			d.flush();
			a51.resetCounter();

			d.write(methodDispatchTable.length * 2);
			for (int i = 0; i < methodDispatchTable.length; i++) {
				d.writeShort(methodDispatchTable[i]);
			}
			d.flush();
			a51.resetCounter();

			d.write((hashInterfaceTable.length) * 2);
			for (int i = 0; i < hashInterfaceTable.length; i++) {
				d.write(hashInterfaceTable[i]);
			}

			int length = 0;
			length += StringBlockOffsets.length * 2;
			for (int i = 0; i < StringBlock.length; i++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos2 = new DataOutputStream(baos);
				dos2.writeUTF(StringBlock[i]);
				dos2.flush();
				byte[] temparr = baos.toByteArray();
				length += temparr.length;
			}
			d.writeShort(length);
			for (int i = 0; i < StringBlockOffsets.length; i++) {
				d.writeShort(StringBlockOffsets[i]);
			}
			for (int i = 0; i < StringBlock.length; i++) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeUTF(StringBlock[i]);
				dos.flush();
				byte[] temparr = baos.toByteArray();
				d.write(temparr);
			}
			d.flush();
			a51.resetCounter();
			for (int i = 1; i < thePool.howMany(); i++) {
				if (thePool.isMark(i)) {
					thePool.writeEntry(i, d, apiDB, methodDispatchStrings,
							StringBlock, ClassNameString, debugMessages, unmt);
				}
				if ((thePool.read(i).tag() == PoolEntry.cDouble)
						|| (thePool.read(i).tag() == PoolEntry.cLong)) {
					i++;
				}
			}

			d.write(interfacearray.length);
			for (int i = 0; i < interfacearray.length; i++) {
				d.writeShort(interfacearray[i]);
			}

			for (int i = 0; i < methods.length; i++) {
				if (debugMessages)
					DebugState.out.println("Writing Method: "
							+ methods[i].name() + methods[i].descriptor());
				methods[i].writeEntry(d, poolEntryTranslation, apiDB);
			}
			d.flush();

			pw.println();

		} catch (IOException e) {
			DebugState.out.println("File not found");
		}
	}

	/**
	 * Prints the extends clause of the listing. A null superClass, meaning super index 0 in the
	 * file, prints "extends itself!!!"; a name index of 0 prints nothing.
	 */
	public void writeSuperclass() {
		if (superClass != null) {
			if (superClass.nameIndex() != 0) {
				String name = thePool.readUTF8(superClass.nameIndex());
				name = name.replace('/', '.');
				theOutput.print("extends " + name + " ");
			}
		} else {
			theOutput.print("extends itself!!! ");
		}
	}
}
