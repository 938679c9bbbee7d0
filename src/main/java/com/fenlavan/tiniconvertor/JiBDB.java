/*
 * Keeps a database of class names and numeric tags, covering each class's fields, methods, native
 * methods and interfaces, plus global lists of native methods, interface methods and interface
 * classes. It reads and writes this database as a line-based text file that ends with a hash.
 * Entries arrive through the Add methods or LoadDB. Classes live both in a Vector, whose order
 * gives the positions used by className(int) and classTag(int), and in a Hashtable keyed by name.
 * SaveDB writes with DumpDB and then AddHash appends a delimiter and hash, while LoadDB calls
 * VerifyHash before parsing. The lookup methods translate between names and numbers, and the build
 * methods derive method dispatch order and inherited interface lists by walking superclass chains
 * up to java/lang/Object.
 */
package com.fenlavan.tiniconvertor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class JiBDB
{
    public final static String JiBDBVersion = "JiBDB 0.60 for TINI";
    public final static String JiBDBDate    = "November 10, 2000";

    //wraps debug messages
    public boolean debugMessages = false;


    /**************************************************************************/
    /************************ Private constants *******************************/
    /**************************************************************************/
    private static final String DBVersionString    = "JiB ROM API Name Database Version";
    /**
     * Separates the fields of each entry line. LoadDB splits lines with StringTokenizer on this
     * character, and StringTokenizer skips empty tokens, so no name, descriptor or tag may be
     * empty or contain a colon without shifting the fields that follow.
     */
    private static final String DBSeparator        = ":";
	private static final String DBNullField        = "__";
	/**
	 * AddHash writes this line after the data. VerifyHash hashes every line before it and compares
	 * the line right after it with the result, so no data line may equal this text.
	 */
	private static final String DBHashDelimiter    = "----------------------------";

    /**************************************************************************/
    /************************* Private Variables ******************************/
    /**************************************************************************/
    //The nextClassTag is the next available tag for a class, similar to a
    //constant pool index.
    private int NextClassTag;
    /**
     * Classes holds DBClassItem objects in insertion order, and hashtableClasses maps each name to
     * the same object. AddClass and LoadDB fill both, so name lookups and position lookups see the
     * same classes.
     */
    private Vector Classes;
    private Hashtable hashtableClasses;

    //The nextNativeMethodTag is the next available tag for a native method.
    private int NextNativeMethodTag;
    /**
     * Holds the native methods of all classes in one list. In AddNativeMethod the method name
     * alone, not the class, decides whether an entry is a duplicate.
     */
    private Vector NativeMethods;

    //The nextInterfaceMethodTag is the next available tag for an interface method.
    private int NextInterfaceMethodTag;
    /**
     * Each entry is DBItem(class name, method name, descriptor, tag). interfaceMethodHash matches
     * an entry by the three names joined together.
     */
    private Vector InterfaceMethods;
    /**
     * InterfaceClasses keeps the order that DumpDB writes, and hashtableInterfaceClasses answers
     * isInterface by name. A name added twice stays twice in the Vector but only once in the
     * Hashtable.
     */
    private Vector InterfaceClasses;
    private Hashtable hashtableInterfaceClasses;

    //The database's version
    private byte[] Version = new byte[2];


    /**
     * Class tags start at zero.
     */
    public JiBDB() {
        this(0);
    }



    /**
     * starttag is the tag that the first AddClass call receives. Native method and interface
     * method tags always start at zero.
     */
    public JiBDB(int starttag) {
		NextClassTag = starttag;
		Classes = new Vector();
		hashtableClasses = new Hashtable();
		NextNativeMethodTag = 0;
		NativeMethods = new Vector();
		NextInterfaceMethodTag = 0;
		InterfaceMethods = new Vector();
		InterfaceClasses = new Vector();
		hashtableInterfaceClasses = new Hashtable();
    }



    /**
     * Gives the class the current NextClassTag and registers it in both collections. With starttag
     * 5, the first two classes added get tags 5 and 6. A name already present throws and leaves
     * the counter unchanged.
     */
    public DBClassItem AddClass(String name, String superclass) throws JiBDBException {
		DBClassItem classItem;

		if (!classExists(name)) {
	    	classItem = new DBClassItem(name, superclass, NextClassTag);
	    	Classes.addElement(classItem);
	    	hashtableClasses.put(name, classItem);

	    	NextClassTag++;
		} else {
	    	throw new JiBDBException("Attempted addition of duplicate class \""+name+"\"");
		}
		return classItem;
    }



    /**
     * Feeds the bytes of every line of the file to DBHash, then appends the delimiter and the
     * hash. VerifyHash hashes the same lines in the same way up to the delimiter, so both methods
     * must keep the UTF8 encoding and must both leave out line terminators.
     */
    private void AddHash(String filename) throws IOException     {
		DBHash myhash = new DBHash();
		try {
	    	FileInputStream fis;
	    	InputStreamReader isr;
	    	LineNumberReader lr;
			String tempstr;
			byte temparr[];
			int i;

	    	fis = new FileInputStream(filename);
	    	isr = new InputStreamReader(fis);
	    	lr  = new LineNumberReader(isr);

	    	while ( (tempstr = lr.readLine()) != null) {
				//add the line to the hash
				temparr = tempstr.getBytes("UTF8");
				for (i=0; i<temparr.length; i++) {
		    		myhash.hashByte(temparr[i]);
				}
	    	}
	    	// The input is closed before the same file is reopened for appending.
	    	fis.close();

	    	// true opens the file in append mode, so the hashed content stays in place ahead of
	    	// the delimiter.
	    	FileOutputStream fw = new FileOutputStream(filename, true);
	    	PrintWriter pw   = new PrintWriter(fw, true);

	    	// Dump the hash delimiter
	    	pw.println(DBHashDelimiter);

	    	// Dump the hashcode
	    	pw.println(myhash.getHash());

	    	// flush the file output stream & let it go
	    	fw.close();

		} catch (IOException e) {
            // Logs the error and rethrows it, and SaveDB turns it into a JiBDBException.
            DebugState.out.println(e.toString());
	    	throw e;
		}
    }



    // Adds an interface class
    public void AddInterfaceClass(String classname, String superclass) {
		// Every interface class gets tag 0 here, so DumpDB writes 00 as the tag for each of these
		// entries.
		DBItem item = new DBItem(classname, superclass, 0);
		InterfaceClasses.addElement(item);
		hashtableInterfaceClasses.put(classname, item);
    }



    // Adds an interface method to the database
    public void AddInterfaceMethod(String classname, String name, String name2) {
		// DBItem stores classname, name and name2 as Name, Name2 and Name3, and
		// interfaceMethodHash joins them back together to find this tag. There is no duplicate
		// check, so a method added twice gets two tags.
		DBItem item = new DBItem(classname, name, name2, NextInterfaceMethodTag);

		InterfaceMethods.addElement(item);
		NextInterfaceMethodTag++;
    }



    /**
     * Native method tags are global. A name seen before with the same descriptor reuses the
     * existing entry instead of taking a new tag, and the same name with a different descriptor
     * throws. When the class exists, its DBClassItem gets the method in both cases. An unknown
     * class is skipped, but a new name still gets a global entry.
     */
    public void AddNativeMethod(String classname, String name, String name2) throws JiBDBException{
		DBClassItem ci;
		DBItem item;
		boolean newnativemethod=true;
		int matchindex=0;

		// The scan runs over every entry, so if several entries match, matchindex ends at the last
		// one.
		for (int i=0; i < NativeMethods.size(); i++) {
	    	item = (DBItem) NativeMethods.elementAt(i);
	    	if (name.equals(item.Name)) {
				if (!name2.equals(item.Name2)) {
		    		throw new JiBDBException("duplicate native method "+name+name2+
					  " for class "+
					  classname+
					  " with wrong signature in JiBDB::AddNativeMethod()");
				} else {
					DebugState.out.println("duplicate native method "+name+name2+
							       " for class "+classname+
							       " in JiBDB::AddNativeMethod");
		    		newnativemethod=false;
		    		// Records the matching entry's position in NativeMethods. That position, not
		    		// the entry's Tag field, is what the class receives below.
		    		matchindex = i;
				}
            }
		}
		if (newnativemethod) {
	    	//got here, must not be a duplicate
	    	ci = classObject(classname);
	    	if (ci != null) {
				ci.AddNativeMethod(name, name2, NextNativeMethodTag);
	    	}
	    	// A new name takes NextNativeMethodTag, so the class record and the global entry share
	    	// the same tag.
	    	item = new DBItem(name, name2, NextNativeMethodTag);
	    	NativeMethods.addElement(item);
	    	NextNativeMethodTag++;
		} else {
	    	ci = classObject(classname);
	    	if (ci != null) {
				ci.AddNativeMethod(name, name2, matchindex);
	    	}
		}
    }



    /**
     * Writes a version header, the three global sections, and then one block per class in Classes
     * order, using the section headers exactly as LoadDB matches them. Each entry is a space
     * followed by colon-separated fields, ending in the tag written in hex by toHexString. Method
     * entries add a final 1 or 0 for synchronized. The writer is neither flushed nor closed here.
     */
    public void DumpDB(PrintWriter pw) {
	int i;
	DBItem curitem;
	DBClassItem curclass;
	DBMethodItem methitem;

	// With version bytes 0x01 and 0x2A, the first line ends in :012a, which LoadDB reads back as
	// the second token.
	pw.println(DBVersionString+DBSeparator+GetVersion());

	pw.println("NativeMethods");

	for (i=0; i < NativeMethods.size(); i++) {
	    curitem = (DBItem)NativeMethods.elementAt(i);
	    pw.println(" "+curitem.Name+DBSeparator
		       +curitem.Name2
		       +DBSeparator+toHexString(curitem.Tag));
	}
	pw.println("InterfaceMethods");

	for (i = 0; i < InterfaceMethods.size(); i++) {
	    curitem = (DBItem)InterfaceMethods.elementAt(i);
	    // Interface methods carry four fields, one more than the other sections, which matches
	    // interfacemethodmode in LoadDB.
	    pw.println(" "+curitem.Name+DBSeparator
		       +curitem.Name2
		       +DBSeparator+curitem.Name3
		       +DBSeparator+toHexString(curitem.Tag));
	}

	pw.println("InterfaceClasses");

	for (i = 0; i < InterfaceClasses.size(); i++) {
	    curitem = (DBItem)InterfaceClasses.elementAt(i);
	    pw.println(" "+curitem.Name+DBSeparator
		       +curitem.Name2
		       +DBSeparator+toHexString(curitem.Tag));
	}

	for (i=0; i < Classes.size(); i++) {
	    curclass = (DBClassItem)Classes.elementAt(i);

	    // Each class block starts with a bare Class line followed by one entry. LoadDB sets
	    // curclass from that entry and attaches the sections that follow to it.
	    pw.println("Class");
	    pw.println(" "+curclass.getName()+
		       DBSeparator+curclass.getSuperClass()+
		       DBSeparator+toHexString(curclass.getTag()));

	    pw.println("InstanceFields");

	    Vector instf;
	    int j;

	    instf = curclass.getInstanceFieldsVector();
	    for (j=0; j < instf.size(); j++) {
		curitem = (DBItem)instf.elementAt(j);
		pw.println(" "+curitem.Name+DBSeparator
			   +curitem.Name2
			   +DBSeparator+toHexString(curitem.Tag));
	    }

	    pw.println("StaticFields");

	    Vector statf;

	    statf = curclass.getStaticFieldsVector();
	    for (j=0; j < statf.size(); j++) {
		curitem = (DBItem) statf.elementAt(j);
		pw.println(" "+curitem.Name+DBSeparator
			   +curitem.Name2
			   +DBSeparator+toHexString(curitem.Tag));
	    }

	    pw.println("NativeMethodsC");

	    Vector natmeth;

	    natmeth = curclass.getNativeMethodsVector();
	    for (j = 0; j < natmeth.size(); j++) {
		methitem = (DBMethodItem) natmeth.elementAt(j);
		pw.println(" "+methitem.Name+DBSeparator
			   +methitem.Name2
			   +DBSeparator+toHexString(methitem.Tag));
	    }

	    pw.println("Methods");

	    Vector meth;

	    meth = curclass.getMethodsVector();
	    for (j = 0; j < meth.size(); j++) {
		methitem = (DBMethodItem)meth.elementAt(j);
		pw.println(" "+methitem.Name+DBSeparator
			   +methitem.Name2
			   +DBSeparator+toHexString(methitem.Tag)
			   +DBSeparator+(methitem.isSynchronized?1:0));
	    }

	    pw.println("Interfaces");

	    Vector intf;

	    intf = curclass.getInterfacesVector();
	    for (j = 0; j < intf.size(); j++) {
		curitem = (DBItem)intf.elementAt(j);
		// Name2 is written out, but LoadDB passes only the name and tag to AddInterface.
		pw.println(" "+curitem.Name+DBSeparator
			   +curitem.Name2
			   +DBSeparator+toHexString(curitem.Tag));
	    }
	}
    }



    /**
     * Formats the two version bytes as four lowercase hex digits, padding each byte to two digits.
     * Bytes 0x01 and 0x2A give 012a, and the default {0,0} gives 0000. Masking with 0xff keeps
     * bytes above 0x7F from turning negative.
     */
    public String GetVersion() {
        String returnstring="";

        if ((Version[0]&0xff) < 16) {
            returnstring = returnstring + "0";
        }
        returnstring = returnstring + Integer.toHexString(Version[0]&0xff);
        if ((Version[1]&0xff) < 16) {
            returnstring = returnstring+"0";
        }
        returnstring = returnstring + Integer.toHexString(Version[1]&0xff);
        return returnstring;
    }



    /**
     * Returns the stored array itself. SetVersion installs a new array, so a reference taken
     * earlier does not reflect later versions.
     */
    public byte[] GetVersionBytes() {
        return Version;
    }



    /**
     * Checks the trailing hash first, then reads the file line by line: header lines switch
     * loadmode, and indented lines are parsed according to the current mode. The first line must
     * contain the version string, or the file is reported as corrupted. Loaded items are appended
     * to whatever the database already holds, with no duplicate check.
     */
    public void LoadDB(String filename) throws JiBDBException {
		String tempstr = "";
		DBClassItem curclass=null;
		// 0 means no section has been seen yet, and indented lines read in that mode match no case
		// and are dropped.
		int loadmode = 0;

		final int globalnativemethodmode = 1;
		final int classmode                         = 2;
		final int methodmode                        = 3;
		final int instancefieldmode                 = 4;
		final int staticfieldmode                   = 5;
		final int interfacemode                     = 6;
		final int interfacemethodmode               = 7;
		final int interfaceclassmode                = 8;
		final int nativemethodmode                  = 9;

		FileInputStream fis = null;
		try {
	    	// VerifyHash opens and reads the whole file on its own stream before the parse stream
	    	// below is opened.
	    	if (!VerifyHash(filename)) {
				DebugState.out.println("JiBDB File corrupted: "+filename);
				throw new JiBDBException("JiBDB File corrupted: "+filename);
	    	}

	    	fis = new FileInputStream(filename);
	    	InputStreamReader isr = new InputStreamReader(fis);
	    	LineNumberReader lr = new LineNumberReader(isr);

	    	tempstr = lr.readLine();
	    	if (tempstr != null) {
				if (tempstr.indexOf(DBVersionString) > -1) {
		    		StringTokenizer toktempstr = new StringTokenizer(tempstr, DBSeparator);
		    		// Skips the text before the separator, so the next token is the hex version
		    		// passed to SetVersion.
		    		toktempstr.nextToken();

		    		SetVersion(toktempstr.nextToken());

		    		while( (tempstr = lr.readLine()) != null ) {

			    	    if (tempstr.equals("NativeMethods")) {
			    	        loadmode = globalnativemethodmode;
							continue;
			    	    }

			    	    if (tempstr.equals("InterfaceMethods")) {
			    	        loadmode = interfacemethodmode;
			    	        continue;
		    	    	}

			    	    if (tempstr.equals("InterfaceClasses")) {
				    		loadmode = interfaceclassmode;
				    		continue;
			    	    }

			    	    if (tempstr.equals("Class")) {
				    		loadmode = classmode;
				    		continue;
			    	    }

			    	    if (tempstr.equals("NativeMethodsC")) {
				    		loadmode = nativemethodmode;
				    		continue;
			    	    }

			    	    if (tempstr.equals("Methods")) {
				    		loadmode = methodmode;
				    		continue;
			    	    }

			    	    if (tempstr.equals("InstanceFields")) {
				    		loadmode = instancefieldmode;
				    		continue;
			    	    }

			    	    if (tempstr.equals("StaticFields")) {
				    		loadmode = staticfieldmode;
				    		continue;
			    	    }

			    	    if (tempstr.equals("Interfaces")) {
                            loadmode = interfacemode;
                            continue;
			    	    }

			    	    // Only indented lines carry data. An unindented line that is not a header,
			    	    // such as the hash delimiter, changes nothing.
			    	    if (tempstr.charAt(0) == ' ') {
                            // After trimming the leading space, the tokenizer splits the line on
                            // the separator. Tags are read as hex, so 0a becomes 10.
                            tempstr = tempstr.trim();
                            StringTokenizer toktempstr1 = new StringTokenizer(tempstr,DBSeparator);

                            switch (loadmode) {
                                case globalnativemethodmode : {
                                    String name = toktempstr1.nextToken();
                                    String name2 = toktempstr1.nextToken();
                                    int num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(),16);

                                    DBItem item = new DBItem(name, name2, num);
                                    // Loaded native method entries keep the tags from the file,
                                    // and NextNativeMethodTag is not moved past them.
                                    NativeMethods.addElement(item);
                                }
				    	        break;

                                case classmode: {
                                    String name = toktempstr1.nextToken();
                                    String name2 = toktempstr1.nextToken();
                                    int num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(),16);

                                    // The method, field, interface and NativeMethodsC entries that
                                    // follow go to this class until the next Class entry. The
                                    // class tag comes from the file, and NextClassTag is left as
                                    // it is.
                                    curclass = new DBClassItem(name, name2, num);
                                    Classes.addElement(curclass);
                                    hashtableClasses.put(name, curclass);
                                }
			    	            break;

                                case methodmode: {
                                    String name = toktempstr1.nextToken();
                                    String name2 = toktempstr1.nextToken();
                                    int num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(),16);

                                    boolean sync;
                                    if (Integer.parseInt(toktempstr1.nextToken())==1) {
                                        sync = true;
                                    } else {
                                        sync = false;
                                    }
                                    // curclass must already be set by an earlier Class entry,
                                    // which holds for every per-class mode.
                                    curclass.AddMethod(name, name2, num, sync);
                                }
				    	        break;

			    	        case instancefieldmode: {
                                String name = toktempstr1.nextToken();
                                String name2 = toktempstr1.nextToken();
                                int num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(),16);
                                curclass.AddInstanceField(name, name2, num);
                            }
				    	        break;

			    	        case staticfieldmode: {
                                String name = toktempstr1.nextToken();
                                String name2 = toktempstr1.nextToken();
                                int num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(),16);
                                curclass.AddStaticField(name, name2, num);
                            }
			                    break;

			    	        case interfacemode: {
                                String name = toktempstr1.nextToken();
                                String name2  = toktempstr1.nextToken();
                                int num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(),16);
                                // name2 is read only to step past that field.
                                curclass.AddInterface(name, num);
                            }
			    	            break;

			    	        case interfacemethodmode: {
                                String name = toktempstr1.nextToken();
                                String name2 = toktempstr1.nextToken();
                                String name3 = toktempstr1.nextToken();
                                int num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(),16);
                                DBItem item = new DBItem(name, name2, name3, num);
                                InterfaceMethods.addElement(item);
                                // Moves the counter past the highest loaded tag, so a later
                                // AddInterfaceMethod cannot reuse it. With tags 0 to 4 loaded, the
                                // counter becomes 5.
                                if (num >= NextInterfaceMethodTag) {
                                    NextInterfaceMethodTag = num + 1;
                                }
                            }
                                break;

			    	        case interfaceclassmode: {
                                String name = toktempstr1.nextToken();
                                String name2 = toktempstr1.nextToken();
                                int num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(),16);
                                DBItem item = new DBItem(name, name2, num);
                                InterfaceClasses.addElement(item);
                                hashtableInterfaceClasses.put(name,item);
                            }
			    	    	    break;

			    	        case nativemethodmode: {
                                String name = toktempstr1.nextToken();
                                String name2 = toktempstr1.nextToken();
                                int num = Integer.parseInt(toktempstr1.nextToken().toUpperCase(),16);
                                curclass.AddNativeMethod(name, name2, num);
                            }
			    	            break;
			    	    }
		    		}
		    	}
		    	// Reached after the last line, and the finally block still closes the stream.
		    	return;
				}

				DebugState.out.println("JiBDB File corrupted: "+filename);
				throw new JiBDBException("JiBDB File corrupted: "+filename);
	    	}

	    	// An empty file, whose first readLine returns null, ends up here.
	    	DebugState.out.println("JiBDB File corrupted: "+filename);
	    	throw new JiBDBException("JiBDB File corrupted: "+filename);
		} catch (IOException e) {
	    	// Any open or read failure, including one inside VerifyHash, is reported to the caller
	    	// as a JiBDBException.
	    	DebugState.out.println("JiBDB file "+filename+" could not be opened.");
	    	throw new JiBDBException("JiBDB file "+filename+" could not be opened.");
		} finally {
	    	// fis is still null when VerifyHash returned false before the parse stream was opened.
	    	if (fis != null) {
				try {
		    		fis.close();
				} catch (IOException e) {}
	    	}
		}
    }



	/**
	 * Writes the database with DumpDB and then appends the hash. The file is closed in between
	 * because AddHash reopens it to read every line.
	 */
	public void SaveDB(String filename) throws JiBDBException {
	    DebugState.out.println("Saving JiBDB to "+filename);
	    try {
			FileOutputStream fd = new FileOutputStream(filename);
			// Autoflush is off, so the text reaches the file only at pw.close. AddHash therefore
			// has to run after that call.
			PrintWriter pw   = new PrintWriter(fd,false);

			DumpDB(pw);

			pw.close();
			fd.close();

			//hash the file
			AddHash(filename);
	    } catch (IOException e) {
            DebugState.out.println("JiBDB file "+filename+" could not be opened.");
            throw new JiBDBException("JiBDB file "+filename+" could not be opened.");
	    }
	}



    /**
     * Parses a hex string into the two version bytes: 012A gives 0x012A, stored as 0x01 and 0x2A.
     * Bits above the low 16 are dropped, and a string that is not hex throws
     * NumberFormatException.
     */
    public void SetVersion(String versionText) {
        int num = Integer.parseInt(versionText.toUpperCase(),16);
        Version = new byte[2];
        Version[0] = (byte) ((num >> 8) & 0xFF);
        Version[1] = (byte) (num & 0xFF);
    }



    /**
     * Recomputes the hash over every line before the delimiter and compares it with the line right
     * after the delimiter. A file without the delimiter, or with nothing after it, yields false
     * instead of an exception.
     */
    private boolean VerifyHash(String filename) throws IOException {
		boolean hashing = true;
		boolean returnval = false;
	    String tempstr = "";

		DBHash myhash = new DBHash();

		try {
	    	FileInputStream fis = new FileInputStream(filename);
	    	InputStreamReader isr = new InputStreamReader(fis);
	    	LineNumberReader lr = new LineNumberReader(isr);

	    	tempstr = lr.readLine();

	    	while (hashing && tempstr != null)
			{
		    	if (tempstr.equals(DBHashDelimiter)) {
                    hashing = false;
		        } else {
                    // Do the hash thing here
                    byte[] temparr = tempstr.getBytes("UTF8");
                    for (int i=0; i<temparr.length; i++) {
                        myhash.hashByte(temparr[i]);
                    }

                    // get the next line
                    tempstr = lr.readLine();
		        }
            }

	    	// tempstr is non-null here only when the loop stopped on the delimiter.
	    	if (tempstr != null) {
                tempstr = lr.readLine();
                if (tempstr != null && tempstr.equals(myhash.getHash())) {
                    returnval = true;
                }
	    	}

	    	fis.close();

		} catch (IOException e) {
            DebugState.out.println(e.toString());
	    	throw e;
		}
		return returnval;
    }



    /**
     * Returns compareto followed by each entry of lookat that compareto lacks, in lookat order.
     * For example, lookat {a,b} with compareto {b,c} gives {b,c,a}. When either argument is null,
     * the other array itself is returned, not a copy. Duplicates within lookat are both kept.
     */
    public String[] appendUnique(String[] lookat, String[] compareto) {
        int uniqueindex=0;

        if (lookat == null) {
            return compareto;
        }

        if (compareto == null) {
            return lookat;
        }

        // Sized for the case where every lookat entry is new, and only the first uniqueindex slots
        // are used.
        String[] uniquestr = new String[lookat.length];

        for (int i=0; i<lookat.length; i++) {
            boolean methodmatch = false;

            for (int j = 0; (j < compareto.length) && !methodmatch; j++) {
                if (compareto[j].equals(lookat[i])) {
                    methodmatch = true;
                }
            }

            if (!methodmatch) {
                uniquestr[uniqueindex] = lookat[i];
                uniqueindex++;
            }
        }

        String[] newstr = new String[uniqueindex+compareto.length];

        for (int i=0; i < compareto.length; i++) {
            newstr[i] = compareto[i];
        }

        for (int i=0; i < uniqueindex; i++) {
            newstr[i+compareto.length] = uniquestr[i];
        }

    return newstr;
    }



    /**
     * Performs the same merge for pairs. A row counts as present only when both columns match, so
     * one method name paired with two different second columns yields two rows.
     */
    public String[][] appendUnique(String[][] lookat, String[][] compareto) {
        int uniqueindex=0;

	    if (lookat == null) {
	        return compareto;
        }

        if (compareto == null) {
            return lookat;
        }

        String[][] uniquestr = new String[lookat.length][2];

        for (int i=0; i<lookat.length;i++) {
            boolean methodmatch = false;

            for (int j=0; (j < compareto.length) && !methodmatch; j++) {
                if ((compareto[j][0].equals( lookat[i][0])) &&
                    (compareto[j][1].equals(lookat[i][1]))) {

					methodmatch = true;
				}
			}
            if (!methodmatch) {
                uniquestr[uniqueindex][0] = lookat[i][0];
                uniquestr[uniqueindex][1] = lookat[i][1];
                uniqueindex++;
		    }
        }

        String[][] newstr = new String[uniqueindex+compareto.length][2];

        for (int i=0; i < compareto.length; i++) {
		    newstr[i][0] = compareto[i][0];
		    newstr[i][1] = compareto[i][1];
        }
        for (int i=0; i < uniqueindex; i++) {
            newstr[i+compareto.length][0]=uniquestr[i][0];
            newstr[i+compareto.length][1]=uniquestr[i][1];
        }
        return newstr;
    }



    /**
     * Collects the interface names a class implements, directly or through its superclasses and
     * superinterfaces, each name appearing once. Interfaces from the superclass come first, then
     * this class's direct interfaces, then the interfaces those pull in. Every class and interface
     * on the way must be in Classes, because classObject throws on an unknown name.
     */
    public String[] buildInterfaceClassStrings( String classname )
        throws JiBDBException {

        // The recursion ends at java/lang/Object, which contributes nothing.
        if ( classname.equals( "java/lang/Object" )) {
            return new String[0];
        }

        DBClassItem ci = classObject( classname );

        // The superclass list is computed first, and it leads the final result.
        String[] superclassinterfaces = buildInterfaceClassStrings( ci.getSuperClass() );
        String[] interfacestrings = ci.interfaceStrings();

        String[] superint;

        if (interfacestrings != null) {
            superint = interfacestrings;
        } else {
            superint = new String[0];
        }

        if (interfacestrings != null) {
            for (int i=0; i < interfacestrings.length; i++) {
                // Each direct interface is walked as a class in its own right, so the interfaces
                // it extends are added behind the ones already listed.
                superint = appendUnique( buildInterfaceClassStrings( interfacestrings[i] ), superint );
            }
        }

        return appendUnique(superint, superclassinterfaces);
    }



    /**
     * Builds rows of {method name and descriptor, declaring interface} for every interface method
     * that a class inherits or, if it is an interface, declares. The result lists rows from the
     * direct interfaces first, then the class's own rows when it is an interface, then superclass
     * rows not already present. java/lang/Object yields null, which appendUnique treats as an
     * empty list.
     */
    public String[][] buildInterfaceMethodStrings( String classname )
        throws JiBDBException{

	    if (classname.equals("java/lang/Object")) {
	        return null;
    	}

        DBClassItem ci = classObject(classname);

        String[][] superstrarr;
        superstrarr = buildInterfaceMethodStrings(ci.getSuperClass());

        String[]   interfaces;
        interfaces = ci.interfaceStrings();
        String[][] superintstrarr = null;

        // Each pass puts the newly built interface list ahead of the rows gathered so far, so rows
        // from interfaces listed later come first.
        for (int i=0; i < interfaces.length; i++) {
            superintstrarr = appendUnique(	superintstrarr,
                                            buildInterfaceMethodStrings( interfaces[i] ));
        }
        String[][] intmethstrarr;

        // Only a name registered through AddInterfaceClass or loaded from the InterfaceClasses
        // section adds its own methods here, with <clinit> removed.
        if ( isInterface( classname )) {
            String[] methods = ci.methodStrings();
	        methods = removeCLINIT(methods);

	        intmethstrarr = new String[methods.length][2];

	        for (int i=0; i < intmethstrarr.length; i++) {
                intmethstrarr[i][0] = new String(methods[i]);
                intmethstrarr[i][1] = new String(classname);
	        }
        } else {
	        intmethstrarr = null;
        }

        String[][] finalstrarr = appendUnique(intmethstrarr, superintstrarr);
        finalstrarr = appendUnique(superstrarr, finalstrarr);

        return finalstrarr;
    }



    /**
     * Lays out method numbers as the superclass dispatch list followed by the methods of this
     * class that the superclass lacks. An overriding method keeps its superclass slot, so a given
     * number means the same signature all the way down the hierarchy. For example, superclass
     * [a,b] and own methods [b,c,<clinit>()V] give [a,b,c]. The result is cached on the
     * DBClassItem.
     */
    public String[] buildMethodDispatchStrings(String classname)
        throws JiBDBException {

	    // java/lang/Object ends the recursion. Its list is used as given, without removeCLINIT,
	    // and it is rebuilt on every call.
	    if (classname.equals("java/lang/Object")) {
            DBClassItem ci = classObject(classname);
	        String[] newstrarr = ci.methodStrings();
            ci.setCachedMethodDispatchStrings( newstrarr );
	        return newstrarr;
    	}

        //now we know here that the class is NOT Object
        DBClassItem ci = classObject(classname);
        String[] newstrarr = ci.getCachedMethodDispatchStrings();

        // A cached list is returned as it is, so every caller shares the same array.
        if (newstrarr == null) {
    	    String[] strarr1 = buildMethodDispatchStrings(ci.getSuperClass());

    	    String[] strarr2 = ci.methodStrings();
    	    strarr2 = removeCLINIT(strarr2);

    	    //now we have two string arrays, strarr1 is a superclass,
    	    //strarr2 is a subclass

    	    //*** we might have overridden a superclass method!!! ***
    	    //*** we also might have extended a unique method ***
    	    //check for this

    	    String[] uniquestrarr = new String[strarr2.length];
    	    int uniqueindex=0;

	        for (int index2=0; index2 < strarr2.length; index2++) {
                boolean methodmatch = false;

                // Whole name-plus-descriptor strings are compared, so an overload with a different
                // descriptor gets a new slot.
                for (int index1=0; (index1 < strarr1.length) && !methodmatch; index1++) {
                    if (strarr1[index1].equals(strarr2[index2])) {
                        methodmatch=true;
                    }
                }

                if (!methodmatch) {
                    uniquestrarr[uniqueindex] = strarr2[index2];
                    uniqueindex++;
                }
    	    }

    	    //now build a new string array
    	    newstrarr = new String[strarr1.length + uniqueindex];
    	    System.arraycopy(strarr1,0,newstrarr,0,strarr1.length);
    	    System.arraycopy(uniquestrarr,0,newstrarr,strarr1.length,uniqueindex);
            ci.setCachedMethodDispatchStrings( newstrarr );
    	    return newstrarr;
	    }
	    return newstrarr;
    }



    /* Changes the NextClassTag value. */
    public void changeTag( int starttag ) {
        // Affects only classes added after this call, and tags already assigned stay as they are.
        DebugState.out.println("Changed tag to " + Integer.toHexString( starttag ));
        NextClassTag = starttag;
    }



    /**
     * Never throws, because any lookup failure maps to false.
     */
    public boolean classExists(String classname) {
		//classObject() throws when the class is unknown
		try {
	    	classObject(classname);
		} catch ( JiBDBException e ) {
	    	return false;
		}
		return true;
    }



    /**
     * i is a position in Classes, not a tag, and a position out of range makes Vector throw
     * ArrayIndexOutOfBoundsException.
     */
    public String className( int i )  {
        return ((DBClassItem)Classes.elementAt(i)).getName();
    }



    /**
     * Finds the class by tag, using a linear scan.
     */
    public String classNameFromNumber(int classnum) throws JiBDBException {
		DBClassItem classItem = classObject(classnum);
		return classItem.getName();
    }



    public int classNumberFromName(String classname) throws JiBDBException {
        DBClassItem classItem = classObject(classname);
        return classItem.getTag();
    }



    /**
     * Scans Classes in order and returns the first class with this tag, so if two classes share a
     * tag, the one earlier in Classes wins. An unknown tag throws, so this method never returns
     * null.
     */
    private DBClassItem classObject(int classnum) throws JiBDBException
    {
        DBClassItem ci = null;
        for (int i = 0; i < Classes.size(); i++) {
            ci = (DBClassItem) Classes.elementAt( i );
            if ( ci.getTag() == classnum) {
                return ci;
            }
        }

		//the class is nowhere to be found
		throw new JiBDBException("Class Object for \""+classnum+"\" not found");
    }



    /**
     * Uses hashtableClasses for a constant-time lookup by name. An unknown name throws instead of
     * returning null.
     */
    private DBClassItem classObject( String classname ) throws JiBDBException
    {
        DBClassItem ci = null;

        ci = (DBClassItem) hashtableClasses.get( classname );
        if (ci != null) {
            return ci;
        }


		//the class is nowhere to be found
		throw new JiBDBException("Class Object for \""+classname+"\" not found");
    }



    /**
     * Position-based counterpart of classTag(String), and it pairs with className(int) to iterate
     * over all classes by index.
     */
    public int classTag(int arrindex) {
        DBClassItem ci=(DBClassItem)Classes.elementAt(arrindex);

	    return ci.getTag();
	}



    public int classTag(String classname) throws JiBDBException
    {
        //look for the class.
        DBClassItem ci = (DBClassItem) hashtableClasses.get( classname );
        if ( ci != null )
        {
            return ci.getTag();
        }

        //ok, there was no class, bad news.
        throw new JiBDBException( "Class \"" + classname + "\" not found." );
    }



    //returns the tag of the class (or superclass) that declares the field
    public int classTagDeclaredField( String classname, String fieldname )
        throws JiBDBException
    {
        // Checks instance fields before static fields, and each call climbs one superclass. For
        // example, if B extends A and only A declares count, asking for B and count returns A's
        // tag. The walk stops when the superclass is java/lang/Object, so fields declared on
        // Object itself are never found.
        boolean gotValue = false;

        DBClassItem ci = classObject( classname );

        try {
            ci.getInstanceFieldTag( fieldname );
            gotValue = true;
        } catch ( JiBDBException e ) {
            try {
                ci.getStaticFieldTag( fieldname );
                gotValue = true;
            } catch ( JiBDBException e1 ) {}
        }

        if ( gotValue ) {
            return ci.getTag();
	    }
	    else if ( !ci.getSuperClass().equals( "java/lang/Object" )) {
            return classTagDeclaredField( ci.getSuperClass(), fieldname );
        }

        //ok, there was no class, bad news.
        throw new JiBDBException( "Class \"" + classname +
                                  "\" with field " + fieldname +
                                  " not found (even in superclasses)." );
    }



    /**
     * Returns the tag of the class at position i, padded to at least two hex digits as DumpDB
     * writes it.
     */
    public String classTagString(int i) {
        DBClassItem ci=(DBClassItem)Classes.elementAt(i);

	    return toHexString(ci.getTag());
    }



    /**
     * Yields the DBClassItem objects in Classes order.
     */
    public Enumeration getAllClassObjects() {
	    return Classes.elements();
    }



    //returns the DBClassItem at the given index
    public Object getClassObject(int i) {
	return Classes.elementAt(i);
    }



    public int getClassesCount() {
	    return Classes.size();
    }



    public int getNativeMethodsCount() {
	    return NativeMethods.size();
    }



    /**
     * Finds the class by tag, and an unknown tag throws from classObject.
     */
    public int instanceFieldTag(int classtag, String fieldname) throws JiBDBException {
		DBClassItem ci = classObject(classtag);

		if (ci==null) {
	    	DebugState.out.println("Bad lookup in JiBDB");
	    	throw new JiBDBException("Instance Field \""+fieldname+"\" not found in JiBDB");
		}

		return ci.getInstanceFieldTag(fieldname);
    }



    public String instanceVarDescriptorFromNumber(	int classnum,
													int varnum)
		throws JiBDBException {
		DBClassItem classItem = classObject(classnum);
		return classItem.instanceFieldDescriptorFromNumber(varnum);
    }



    public String instanceVarNameFromNumber(	int classnum,
                        int varnum)
        throws JiBDBException {

		DBClassItem classItem = classObject(classnum);
		return classItem.instanceFieldNameFromNumber(varnum);
    }



    /**
     * Looks the class up by name, while the FromNumber variants take the class tag.
     */
    public int instanceVarNumberFromName(   String classname,
											String varname)
		throws JiBDBException {

		DBClassItem classItem = classObject(classname);
		return classItem.getInstanceFieldTag(varname);
    }



    /**
     * Searches InterfaceMethods linearly, comparing the class name, method name and descriptor
     * joined with no separator, as AddInterfaceMethod stored them. Returns the first match's tag.
     */
    public int interfaceMethodHash(String interfacemethname) throws JiBDBException {
        DBItem item;

        for (int i = 0; i < InterfaceMethods.size(); i++) {
            item = (DBItem)InterfaceMethods.elementAt(i);

            if ( (item.Name + item.Name2 + item.Name3).equals( interfacemethname )){
                return item.Tag;
            }
        }
        throw new JiBDBException("Interface Method \"" + interfacemethname + "\" not found.");
    }



	public int interfaceTag(int classtag, String interfacename) throws JiBDBException {
		DBClassItem ci = classObject(classtag);

		if (ci==null) {
	    	DebugState.out.println("Bad lookup in JiBDB");
	    	throw new JiBDBException("Interface \""+interfacename+"\" not found in JiBDB");
		}

		return ci.interfaceTag(interfacename);
    }



    /**
     * Any failure, whether from an unknown tag or an unknown field, reads as false.
     */
    public boolean isInstanceField(int classtag, String fieldname) {
        try {
            DBClassItem ci = classObject(classtag);
            ci.getInstanceFieldTag(fieldname);
        }
        catch (JiBDBException e) {
            return false;
        }
        return true;
    }



    /**
     * Membership in hashtableInterfaceClasses alone decides the answer, and the Classes entry with
     * the same name is not consulted.
     */
    public boolean isInterface(String classname) {
        DBItem item;

        item = (DBItem)hashtableInterfaceClasses.get(classname);
        if (item!=null) {
            return true;
        }
	return false;
    }



    /**
     * An unknown class is logged and treated as not native instead of throwing.
     */
    public boolean isNative(String classname, String methoddes) {
		DBClassItem ci;
				try {
					ci = classObject(classname);
				} catch (JiBDBException e) {
					DebugState.out.println("JiBDB.isNative() Exception: "+classname+":"+methoddes);
					return false;
				}
		return ci.isNative(methoddes);
    }



    /**
     * An unknown class is logged and reported as not synchronized.
     */
    public boolean isSynchronized(String classname, String methoddes) {
	DBClassItem ci;

        try {
            ci = classObject(classname);
        }
        catch (JiBDBException e) {
            DebugState.out.println("JiBDB.isSynchronized Exception: "+classname+":"+methoddes);
            return false;
        }
        return ci.isSynchronized(methoddes);
    }



    /**
     * arrindex is a position in Classes, as in classTag(int), and a position out of range throws.
     * The walk follows the superclass chain, and a class missing from the chain gives false.
     */
    public boolean isThrowable( int arrindex ) {
	DBClassItem ci;

        try {
	        ci =(DBClassItem) Classes.elementAt( arrindex );

            // java/lang/Throwable is tested before moving up the chain, so the class itself
            // counts, and asking about Throwable returns true.
            while (ci.getName().equals( "java/lang/Object" ) == false) {
                if (ci.getName().equals( "java/lang/Throwable")==true) {
                    return true;
                }
                ci = classObject( ci.getSuperClass() );
            }
            return false;
    	} catch (JiBDBException e) {
        }
        return false;
    }



    /**
     * Walks the superclasses of the named class until it reaches java/lang/Throwable or
     * java/lang/Object. A gap in the chain, where a superclass is missing from the database, gives
     * false.
     */
    public boolean isThrowable(String classname) {
        DBClassItem ci;

        try {
            ci = classObject(classname);

            while (ci.getName().equals( "java/lang/Object" ) == false) {
                if (ci.getName().equals("java/lang/Throwable") == true) {
                    return true;
                }
                ci = classObject( ci.getSuperClass() );
            }
            return false;

        }
        catch (JiBDBException e) {
        }
        return false;
    }



    /**
     * Works like appendUnique, but matches on the first column only, and on a match it overwrites
     * that compareto row with the lookat pair, changing the caller's array. For example, lookat
     * {{m,B}} with compareto {{m,A}} turns compareto into {{m,B}} and returns a copy of it. A
     * lookat row whose name has no match is appended at the end.
     */
    public String[][] mergeAndAppend(String[][] lookat, String[][] compareto) {
        int uniqueindex=0;

        if (lookat == null) {
            return compareto;
        }
        if (compareto == null) {
            return lookat;
        }

        String[][] uniquestr = new String[lookat.length][2];

        for (int i=0; i < lookat.length;i++) {
            boolean methodmatch = false;

            // The loop stops at the first matching row, so each lookat entry replaces at most one
            // compareto row.
            for (int j = 0; (j < compareto.length) && !methodmatch; j++ ) {
                if (!compareto[j][0].equals( lookat[i][0])) {
                    continue;
                }

                methodmatch = true;
                DebugState.out.print("Replaced interface method ");
                DebugState.out.print(compareto[j][0]+
                                     compareto[j][1]+" with ");
                DebugState.out.println(lookat[i][0]+lookat[i][1]);

                compareto[j][0]=lookat[i][0];
                compareto[j][1]=lookat[i][1];

            }

            if (!methodmatch) {
                uniquestr[uniqueindex][0] = lookat[i][0];
                uniquestr[uniqueindex][1] = lookat[i][1];
                uniqueindex++;
            }
        }

        String[][] newstr = new String[uniqueindex+compareto.length][2];

        for (int i=0; i < compareto.length; i++) {
            newstr[i][0]=compareto[i][0];
            newstr[i][1]=compareto[i][1];
        }
        for (int i=0; i < uniqueindex; i++) {
            newstr[i+compareto.length][0]=uniquestr[i][0];
            newstr[i+compareto.length][1]=uniquestr[i][1];
        }

        return newstr;
    }



    /**
     * methnum is a position in the class's dispatch list, and -1 stands for <clinit>()V, which the
     * dispatch lists leave out. A position past the end throws ArrayIndexOutOfBoundsException.
     */
    public String methNameAndDescFromNumber(int classnum, int methnum) throws JiBDBException {
        if (methnum==-1) {
            return new String("<clinit>()V");
        }

        DBClassItem classItem = classObject(classnum);

        String[] methdispatch = buildMethodDispatchStrings(classItem.getName());

        return methdispatch[methnum];
    }



    /**
     * Inverse of methNameAndDescFromNumber: returns the position in the dispatch list, so an
     * inherited or overriding method gets the same number as in its superclass.
     */
    public int methodNumberFromName(String classname, String methdesname) throws JiBDBException {
		if (methdesname.equals("<clinit>()V"))
            return -1;


		DBClassItem classItem = classObject(classname);

		//the dispatch strings are cached per class
        String[] methdispatch = buildMethodDispatchStrings(classItem.getName());

        for (int i = 0; i < methdispatch.length; i++) {
            if (methdispatch[i].equals(methdesname)) {
                return i;
            }
        }
        throw new JiBDBException("Method number for \"" + classname + " " + methdesname + "\" not found");
    }



    public int methodTag(int classtag, String methodname, String methoddes)
        throws JiBDBException {

        DBClassItem ci = classObject( classtag );

        if ( ci==null )
        {
            DebugState.out.println("Bad lookup in JiBDB");
            throw new JiBDBException( "Method \"" + methodname + "\" not found in JiBDB");
        }

        return ci.getMethodTag( methodname, methoddes );
    }



    /**
     * nativenum is a position in NativeMethods, not a tag.
     */
    public String nativeMethodName(int nativenum) {
		return ((DBItem)NativeMethods.elementAt(nativenum)).Name;
    }



    public int nativeMethodTag(String classname, String method, String descriptor)
		throws JiBDBException {

		DBClassItem ci = classObject(classname);

		if (ci==null)
		{
	    	DebugState.out.println("Bad lookup in JiBDB");
	    	throw new JiBDBException("Native Method \"" + classname + ":" + method + descriptor + "\" not found in JiBDB");
		}

		return ci.nativeMethodTag(method, descriptor);
    }



    /**
     * Removes every <clinit>()V entry and keeps the rest in order. With none present, the same
     * array is returned; otherwise a new, shorter one.
     */
    private String[] removeCLINIT(String[] inarr)
    {
        int clinitcount=0;

        for (int i=0; i < inarr.length; i++) {
	        if (inarr[i].equals("<clinit>()V")) {
                clinitcount++;
	        }
        }

        if (clinitcount==0) {
	        return inarr;
        }

        String[] newstr = new String[inarr.length-clinitcount];
        int newstrcount = 0;

        for (int i=0; i<inarr.length; i++) {
            if (!inarr[i].equals("<clinit>()V")) {
                newstr[newstrcount++] = inarr[i];
	        }
        }

        return newstr;
    }



    public int staticFieldTag(int classtag, String fieldname) throws JiBDBException {
        DBClassItem ci = classObject( classtag );
        if ( ci == null ) {
            DebugState.out.println("Bad lookup in JiBDB for class "
                                   + classtag);
            throw new JiBDBException( "Static Field \"" + fieldname +
                                      "\" not found in JiBDB " + classtag );
        }

        return ci.getStaticFieldTag( fieldname );
    }



    public String staticVarDescriptorFromNumber( int classnum, int varnum )
        throws JiBDBException {

        DBClassItem classItem = classObject( classnum );
        return classItem.staticFieldDescriptorFromNumber( varnum );
    }



    public String staticVarNameFromNumber( int classnum, int varnum )
        throws JiBDBException {

        DBClassItem classItem = classObject( classnum );
        return classItem.staticFieldNameFromNumber( varnum );
    }



    public int staticVarNumberFromName( String classname, String varname )
        throws JiBDBException {

        DBClassItem classItem = classObject( classname );
        return classItem.getStaticFieldTag( varname );
    }



    /**
     * Gives the named class the tag held by another class, and gives that class the named class's
     * old tag. If no class holds the tag, nothing changes and false is returned. If the named
     * class already holds it, true is returned with no change. The hashtable is keyed by name, so
     * it needs no update.
     */
    public boolean swapClassTag( String classname, int tag ) {
        for ( int i = 0; i < Classes.size(); i++ )
        {
            DBClassItem ci = (DBClassItem) Classes.elementAt( i );

            if ( ci.getName().equals( classname ))
            {
                for (int j=0; j<Classes.size(); j++) {
                    DBClassItem ci2 = (DBClassItem) Classes.elementAt(j);
                    if (ci2.getTag() == tag)
                    {
                        int tempTag = ci2.getTag();
                        ci2.setTag(ci.getTag());
                        ci.setTag(tempTag);
                        return true;
                    }
                }
            }
        }
        return false;
    }



    /**
     * Exchanges the tags of two named classes, and returns false when either name is missing.
     */
    public boolean swapClassTag(String classname1, String classname2)
    {
        for ( int i = 0; i < Classes.size(); i++ )
        {
            DBClassItem ci = (DBClassItem) Classes.elementAt( i );

            if ( ci.getName().equals( classname1 )) {
                for (int j=0; j<Classes.size(); j++)
                {
                	DBClassItem ci2 = (DBClassItem) Classes.elementAt(j);
                	if (ci2.getName().equals(classname2))
                	{
	                    int tempTag = ci2.getTag();
    	                ci2.setTag(ci.getTag());
        	            ci.setTag(tempTag);
            	        return true;
                	}
                }
            }
        }
        return false;
    }



    /**
     * Returns lowercase hex padded to at least two digits: 10 gives 0a, 255 gives ff, and 256
     * gives 100. DumpDB writes every tag this way, and LoadDB parses these strings back.
     */
    public String toHexString(int b) {
		String returnstring="";

		if (b < 16) {
	    	returnstring += "0";
		}
		returnstring += Integer.toHexString(b);
		return returnstring;
    }

}
