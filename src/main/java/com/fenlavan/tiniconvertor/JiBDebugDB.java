package com.fenlavan.tiniconvertor;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * JiBDebugDB.java
 *
 * This class implements a debugging database holding class, method,
 * line number and local variable information.
 */
public class JiBDebugDB
{

    /*
        Class fields that define the database structure.
    */

    /**
     * Signature identifying this database
     */
    static final String DBVersionString = "JiB ROM API Debug Database Version";

    /**
     * Defines the character used for separation in the database
     */
    static final String DBSeparator = ":";

    /**
     * Defines the character used for null field designation in the database
     */
    static final String DBNullField = "__";

    /**
     * Defines the separation hash used for separating the database
     *  classes from the database hash
     */
    static final String DBHashDelimiter = "----------------------------";

    /*
        Private fields used to manage the debug database.
    */

    /**
     * Used to keep track of the next class tag in the debug database
     */
    int NextClassTag;

    /**
     * Holds the version information for the database
     */
    byte [] Version = new byte[2];

    /**
     * Holds the classes information in the database
     */
    Vector Classes;

    /**
     * Default contructor for JiBDebugDB class.
     *
     * Creates new JiBDebugDB class object.
     */
    public JiBDebugDB()
    {
        /* initialize the database classes vector */
        Classes = new Vector();
    }

    /**
     * Constructor for JiBDebugDB class.
     *
     * Creates new JiBDebugDB class object using a database file.
     *
     * @param filename        Name of database file to load
     *
     * @exception JiBDebugDBException Thrown if database cannot be loaded
     */
    public JiBDebugDB(String filename) throws JiBDebugDBException
    {
        /* initialize the database classes vector */
        Classes = new Vector();

        /* use LoadDB to load the database into classes vector */
        LoadDB(filename);
    }

    /**
     * Add a class to the debug database.
     *
     * @param className     Name of class being added
     * @param superClass    Super class for the class being added
     * @param sourceFile     Name of the source file
     * @return              DBClassItem added to database
     *
     * @exception JiBDebugDBException Thrown if class already exists in database
     */
    public DBClassItem AddClass(String className, String superClass,
                String sourceFile) throws JiBDebugDBException
    {
    // Class names are unique in the database, checked by a linear scan on the exact name. Tags
    // come from NextClassTag in order of addition, starting from 0 or wherever changeTag set it.
    // Loading a file does not advance NextClassTag.
    DBClassItem classItem;

    /* first make sure the classname is not all ready in the database */
    if (classExists(className) == false)
    {
        /* class is not all ready in the database so add it */
        classItem = new DBClassItem(className,superClass,NextClassTag,
                        sourceFile);
        Classes.addElement(classItem);
        // Incremented only after a successful add, so a rejected duplicate uses up no tag.
        NextClassTag++;
    }
    else
        /* throw an exception, because class all ready exists */
        throw(new JiBDebugDBException(
            new StringBuffer("Attempted addition of duplicate class \"").
                append(className).append("\"").toString()));

    return(classItem);
    }

    /**
     * Adds to an existing DB file a hash of the file's content and
     *  a delimiter to separate the hash value from the rest of the
     *  file.  Used when database file is saved.
     *
     * @param filename        Name of database file to add hash to
     *
     * @exception IOException Thrown if problem accessing file
     */
    private void AddHash(String filename) throws IOException
    {
    // The hash covers each line's UTF-8 bytes with the line terminators left out. VerifyHash reads
    // lines the same way, so it gets the same value whatever line ending style the file uses.
    DBHash myhash;

    /* create a new hash and initialize its value */
    myhash = new DBHash();

    /* first compute hash over existing database file */
    FileReader fd;
    try
    {
        String tempstr;
        fd = new FileReader(filename);
        LineNumberReader lr = new LineNumberReader(fd);

        /* read in one line at a time and hash the contents */
        while((tempstr = lr.readLine()) != null)
        {
            /* get the bytes of the string */
            byte [] temparr = tempstr.getBytes("UTF8");
            for (int i = 0; i < temparr.length; i++)
            {
                myhash.hashByte(temparr[i]);
            }
        }

        /* close database input file stream */
        fd.close();

        /* now we have computed the database hash   */
        /* so write the hash and delimiter to file  */
        FileWriter fw;
        PrintWriter pw;
        // Opened in append mode after the reader is closed, so the delimiter and hash land after
        // the content that was hashed. The file then ends with the delimiter line followed by the
        // hash line.
        fw = new FileWriter(filename,true);
        // Auto-flush pushes each println through before fw is closed.
        pw = new PrintWriter(fw,true);
        pw.println(DBHashDelimiter);
        pw.println(myhash.getHash());

        /* close database output stream */
        fw.close();
    }
    catch (IOException e)
    {
        DebugState.out.println(new StringBuffer("JiBDebugDB file ")
            .append(filename).append(" could not be opened.").toString());
        DebugState.out.println(e.toString());
        throw(e);
    }
    }

    /**
     * Dump the contents of debug database into output writer.
     *
     * @param pw        Writer used for output of data
     */
    public void DumpDB(PrintWriter pw)
    {
        // The first line is the identity line LoadDB looks for, e.g. "JiB ROM API Debug Database
        // Version:0102".
        pw.println(DBVersionString + DBSeparator + GetVersion());

        /* step through the classes looking for class name to match */
        for(int i = 0; i < Classes.size(); i++)
        {
            /* get the next class from the database */
            DBClassItem curclass = (DBClassItem)Classes.elementAt(i);

            // Keyword lines have no leading space and data lines exactly one. LoadDB tells them
            // apart by that first character.
            pw.println("Class");
            pw.println(" " + curclass.getName() + DBSeparator +
                curclass.getSuperClass() + DBSeparator +
                toHexString(curclass.getTag()));

            /* print out source file name */
            pw.println("SourceFile");
            // The trailing separator is ignored on load, because the tokenizer yields no empty
            // token.
            pw.println(" " + curclass.getSourceFileName() + DBSeparator);

            /* while there are methods for current class */
            for(int j = 0; j < curclass.getMethodsVector().size() ; j++)
            {
                /* print out method information */
                pw.println("Method");
                DBMethodItem methitem = (DBMethodItem)curclass.
                    getMethodsVector().elementAt(j);
                // The fields are Name then Name2. findMethod matches on their concatenation.
                pw.println(" " + methitem.Name + DBSeparator +
                    methitem.Name2 + DBSeparator + toHexString(methitem.Tag));

                /* now print out line number information */

                Vector arr = methitem.getLineNumbers();
                // Section headers are written only for non-empty lists, so a method may have
                // neither section.
                if (arr.size() > 0)
                    pw.println("LineNumbers");

                for (int k = 0; k < arr.size(); k++)
                {
                    DBLineNumber ln = (DBLineNumber) arr.elementAt(k);
                    pw.print(" " + ln.PC + DBSeparator);
                    pw.println(ln.LineNumber);
                }

                /* now print out local variables information */
                arr = methitem.getLocalVariables();
                if (arr.size() > 0)
                    pw.println("LocalVariables");

                for (int k = 0; k < arr.size(); k++)
                {
                    DBLocalVariable lv = (DBLocalVariable) arr.elementAt(k);
                    // The field order PC:Length:Name:Descriptor:Index must stay in step with the
                    // localvariablemode parser in LoadDB.
                    pw.print(" " + lv.PC + DBSeparator + lv.Length +
                        DBSeparator);
                    pw.print(lv.Name + DBSeparator + lv.Descriptor +
                        DBSeparator);
                    pw.println(lv.Index);
                }
            }
        }
    }
    /**
     * Gets a string form of the version of the database.
     *
     * @return String containing version of database
     */
    public String GetVersion()
    {
    // Each byte is masked to 0..255 and padded to two lowercase hex digits, e.g. {0x01, 0x0A}
    // gives "010a". SetVersion reads this form back.
    String returnstring = "";
    if((Version[0] & 0xff) < 16) returnstring += "0";
    returnstring += Integer.toHexString(Version[0] & 0xff);
    if((Version[1] & 0xff) < 16) returnstring += "0";
    returnstring += Integer.toHexString(Version[1] & 0xff);
    return returnstring;
    }

    /**
     * Loads an existing database from file and initializes the classes vector
     *  with data from file.
     *
     * @param   filename          Name of database file to open and load
     *
     * @exception JiBDebugDBException Thrown if database is corrupted
     */
    public void LoadDB(String filename) throws JiBDebugDBException
    {
    // The whole file is checked against its trailing hash before any parsing. Classes is replaced
    // only after that check passes, so a corrupted or unreadable file leaves the current contents
    // in place.
    String tempstr = "";
    FileReader fd = null;
    DBClassItem curclass = null;
    DBMethodItem curmethod = null;

    /* reset mode according to possible mode strings */
    int loadmode = 0;
    // These values only need to be distinct. Each keyword line selects how the space-prefixed data
    // lines after it are read, until the next keyword line.
    final int classmode = 2;
    final int methodmode = 3;
    final int linenumbermode = 9;
    final int localvariablemode = 10;
    final int sourcefilemode = 11;

    /* attempt to open and parse the database */
    try
    {
        /* verify the hash before loading file  */
        if (!VerifyHash(filename))
        {
        DebugState.out.println(new StringBuffer("JiBDebugDB File corrupted: ")
                            .append(filename).toString());
        throw(new JiBDebugDBException(
        new StringBuffer("JiBDebugDB File corrupted: ").append(filename)
            .toString()));
        }

        /* initialize the database classes vector */
        Classes = new Vector();

        fd = new FileReader(filename);
        LineNumberReader lr = new LineNumberReader(fd);

        /* read in one line at a time and see if valid JiB database file */
        tempstr = lr.readLine();
        if (tempstr == null)
        {
        DebugState.out.println(new StringBuffer("JiBDebugDB File corrupted: ")
                                .append(filename).toString());
        throw(new JiBDebugDBException(
        new StringBuffer("JiBDebugDB File corrupted: ").append(filename)
            .toString()));
        }

        /* see if identity field exists */
        if(tempstr.indexOf(DBVersionString) > -1)
        {
            /* set version of this database */
            StringTokenizer toktempstr =
                new StringTokenizer(tempstr, DBSeparator);
            // The identity line has the form "<DBVersionString>:<hex version>", e.g.
            // "...Version:0102". The first token is skipped and the second becomes the version.
            toktempstr.nextToken();
            SetVersion(toktempstr.nextToken());

            /* have a valid class, so read in one line at a time */
            while((tempstr = lr.readLine()) != null)
            {
                // Keyword lines must match exactly, with no leading space, as DumpDB writes them.
                // Data lines carry one leading space. Lines that are neither, such as the hash
                // delimiter, are ignored.
                if(tempstr.equals("Class")) loadmode = classmode;
                else if(tempstr.equals("SourceFile")) loadmode = sourcefilemode;
                else if(tempstr.equals("Method")) loadmode = methodmode;
                else if(tempstr.equals("LineNumbers")) loadmode = linenumbermode;
                else if(tempstr.equals("LocalVariables"))
                    loadmode = localvariablemode;
                /* have to have leading space on line */
                else if(tempstr.charAt(0) == ' ')
                {
                    /* get rid of the leading space, it's no longer needed */
                    tempstr = tempstr.trim();
                    /* look at mode to determine what data exists on this line */
                    StringTokenizer toktempstr1 =
                        new StringTokenizer(tempstr, DBSeparator);
                    // StringTokenizer drops empty fields, so every field must be non-empty and
                    // free of ':'. An empty field would shift the remaining fields one place. The
                    // trailing ':' that DumpDB writes after a source file name yields no extra
                    // token.
                    switch(loadmode)
                    {
                    case classmode:
                        String classname = toktempstr1.nextToken();
                        String superclass = toktempstr1.nextToken();
                        // Class and method tags are hex, as toHexString writes them. Any width
                        // parses: "0c" gives 12 and "12c" gives 300.
                        int classtag = Integer.parseInt(
                            toktempstr1.nextToken().toUpperCase(), 16);
                        // This constructor takes no source file. The source file name is filled in
                        // when the SourceFile section that follows is read.
                        curclass = new DBClassItem(classname,superclass,classtag);
                        Classes.addElement(curclass);
                    break;

                    case methodmode:
                        String methodname = toktempstr1.nextToken();
                        String methoddes = toktempstr1.nextToken();
                        int methodtag = Integer.parseInt(
                            toktempstr1.nextToken().toUpperCase(), 16);

                        /* now add the method to the current class structure */
                        curclass.AddMethod(methodname, methoddes, methodtag);
                        // The last method in the class is taken as the one just added, so the
                        // LineNumbers and LocalVariables lines that follow attach to it. Method
                        // lines must come after a Class line.
                        curmethod = (DBMethodItem)curclass.getMethodsVector().
                            elementAt(curclass.getMethodsVector().size() - 1);

                    break;

                    case linenumbermode:
                        // PCs, line numbers, lengths and slot indexes are decimal, unlike tags,
                        // matching the plain int output of DumpDB.
                        int pc = Integer.parseInt(
                            toktempstr1.nextToken().toUpperCase());
                        int linenum = Integer.parseInt(
                            toktempstr1.nextToken().toUpperCase());
                        curmethod.AddLineNumbers(pc, linenum);
                    break;

                    case localvariablemode:
                        int lv_pc = Integer.parseInt(
                            toktempstr1.nextToken().toUpperCase());
                        int lv_length = Integer.parseInt(
                            toktempstr1.nextToken().toUpperCase());
                        String lv_name = toktempstr1.nextToken();
                        String lv_descriptor = toktempstr1.nextToken();
                        int lv_index = Integer.parseInt(
                            toktempstr1.nextToken().toUpperCase());

                        /* now add the local variable to the current method */
                        curmethod.AddLocalVariables(lv_pc, lv_length, lv_name,
                            lv_descriptor, lv_index);
                    break;

                    case sourcefilemode:
                        String sf_name = toktempstr1.nextToken();
                        curclass.setSourceFileName(sf_name);
                    break;
                    }
                }
            }
        }
        else
        {
        /* the file is not a valid JiB database */
        DebugState.out.println(new StringBuffer("JiBDebugDB File corrupted: ")
                                .append(filename).toString());
        throw(new JiBDebugDBException(
        new StringBuffer("JiBDebugDB File corrupted: ").append(filename)
            .toString()));
        }
    }
    catch (IOException e)
    {
        // Only IOException is turned into a JiBDebugDBException here. A malformed data line
        // escapes as an unchecked NoSuchElementException or NumberFormatException, leaving Classes
        // partly filled.
        DebugState.out.println(new StringBuffer("JiBDebugDB file ")
            .append(filename).append(" could not be opened.").toString());
        throw(new JiBDebugDBException(new StringBuffer("JiBDebugDB file ")
            .append(filename).append(" could not be opened.").toString()));
    }
    finally
    {
        /* close database file stream */
        if (fd != null)
        {
            try { fd.close(); } catch (IOException e) { }
        }
    }
    }

    /**
     * Save database contents to file.
     *
     * @param   filename          Name of database file to create and dump to
     *
     * @exception JiBDebugDBException Thrown if database problems occur
     *
     * @see LoadDB
     */
    public void SaveDB(String filename) throws JiBDebugDBException
    {
    /* don't try to save a null filename */
    if (filename == null)
        DebugState.out.println("No Debug Database saved.");
    else
    {
        // Reached only for a non-null name. A null name just logs and returns, with no exception.
        DebugState.out.println(new StringBuffer("Saving JiBDebugDB to ")
            .append(filename).toString());

        FileWriter fd;
        try
        {
            // Opened without append, so any earlier file, including its old hash, is replaced.
            fd = new FileWriter(filename);
            PrintWriter pw = new PrintWriter(fd,true);

            // The file must be fully written and closed before AddHash runs, because AddHash
            // rereads it to compute the hash and then appends to it.
            this.DumpDB(pw);

            /* Close the output stream.  */
            pw.close();

            /* now add a hash to ensure the file doesn't get corrupted later */
            AddHash(filename);
        }
        catch (IOException e)
        {
            DebugState.out.println(new StringBuffer("JiBDebugDB file ")
                                    .append(filename).append(" could not be opened.")
                                    .toString());
            throw(new JiBDebugDBException(
            new StringBuffer("JiBDebugDB file ").append(filename)
                .append(" could not be opened.").toString()));
        }
    }
    }

    /**
     * Set the version of the Database
     *
     * @param newversion     New version to set database to.
     */
    public void SetVersion(String newversion)
    {
    /* convert string to an integer of base 16 */
    int num = Integer.parseInt(newversion.toUpperCase(),16);

    /* create a new byte array for storing version */
    Version = new byte[2];

    /* roll low byte into high byte and convert integer to byte */
    Version[0] = (byte)((num >> 8) & 0xFF);
    // The high byte goes to Version[0] and the low byte here: "0102" parses to 258, giving {0x01,
    // 0x02}. Bits above 16 are dropped, so "10102" gives the same bytes.
    Version[1] = (byte)(num & 0xFF);
    }

    /**
     * Verify a database files hash value before attempting to load and
     *  parse the database contents.
     *
     * @param filename        Name of database file to verify hash value
     *
     * @exception IOException Thrown if problem accessing file
     */
    private boolean VerifyHash(String filename) throws IOException
    {
    // Returns true only when a delimiter line is found and the line after it equals the hash of
    // every line before it. A file with no delimiter returns false.
    boolean hashing = true;
    boolean returnval = false;
    String tempstr;
    DBHash myhash;

    /* create a new hash and initialize its value */
    myhash = new DBHash();

    /* first compute hash over existing database file */
    try
    {
        FileReader fd = new FileReader(filename);
        LineNumberReader lr = new LineNumberReader(fd);

        /* read in one line at a time and hash the contents */
        tempstr = lr.readLine();

        /* while we're still supposed to be hashing */
        while(hashing && tempstr != null)
        {
            /* see if we reached the hash delimiter string */
            if(tempstr.equals(DBHashDelimiter))
            {
                /* stop hashing */
                hashing = false;
            }
            else
            {
                /* get the bytes of the string */
                byte [] temparr = tempstr.getBytes("UTF8");
                for (int i = 0; i < temparr.length; i++)
                {
                    myhash.hashByte(temparr[i]);
                }
                // The reader advances only on content lines. On leaving the loop, tempstr holds
                // the delimiter, or null at end of file.
                tempstr = lr.readLine();
            }
        }

        /* now check to see if we can read in the hash value */
        if(tempstr != null)
        {
            /* read in actual hash and compare it to computed hash */
            tempstr = lr.readLine();
            // This is exact string equality against DBHash.getHash(), so the stored line must be
            // the text AddHash wrote.
            if(tempstr != null && tempstr.equals(myhash.getHash())) returnval = true;
        }

        /* close database file stream */
        fd.close();
    }
    catch (IOException e)
    {
        DebugState.out.println(new StringBuffer("JiBDebugDB file ")
                                .append(filename).append(" could not be opened.")
                                .toString());
        DebugState.out.println(e.toString());
        throw(e);
    }

    return(returnval);
    }

    /**
     * Sets the value of next class tag.
     *
     * @param newtag        Tag value to set the next class tag to
     */
    public void changeTag(int newtag)
    {
        // The next AddClass uses this value as its tag and then counts up from it.
        NextClassTag = newtag;
    }

    /**
     * Checks database for the existence of a class in the database
     *
     * @param className     Name of Class to check for existence
     * @return              boolean result of the existence check
     */
    public boolean classExists(String className)
    {
        for(int i = 0; i < Classes.size(); i++)
        {
            /* get class item info */
            DBClassItem ci = (DBClassItem)Classes.elementAt(i);
            if(ci.getName().equals(className)) return(true);
        }
        return(false);
    }

    /**
     * Finds the class information in the database using class name.
     *
     * @param className     Name of class information to search for
     * @return              DBClassItem found in database
     *
     * @exception JiBDebugDBException Thrown if class doesn't exist
     */
    private DBClassItem findClass(String className) throws JiBDebugDBException
    {
        DBClassItem cl;

        /* first find the class item in the database */
        for(int i = 0; i < Classes.size(); i++)
        {
            /* step through looking for the specific class */
            cl = (DBClassItem)Classes.elementAt(i);
            // The match is exact and case-sensitive. An absent class throws the generic exception,
            // which carries no class name.
            if(cl.getName().equals(className))
            {
                /* return the class item found */
                return(cl);
            }
        }
        /* class doesn't exist in the database */
        throw(new JiBDebugDBException());
    }

    /**
     * Find the method information in the database using a method
     *  descriptor.
     *
     * @param cl            Class information to find method in
     * @param methdes       Method descriptor to search for
     * @return              DBMethodItem found in database
     *
     * @exception JiBDebugDBException Thrown if method doesn't exist
     */
    private DBMethodItem findMethod(DBClassItem cl, String methdes) throws JiBDebugDBException
    {
        for(int j = 0; j < cl.getMethodsVector().size(); j++)
        {
            DBMethodItem it =(DBMethodItem)cl.getMethodsVector().elementAt(j);
            // The key is Name followed directly by Name2 with no separator, e.g. "run" and "()V"
            // match "run()V". Callers must pass the same concatenation.
            if((it.Name + it.Name2).equals(methdes))
            {
                return(it);                   /* return method item found */
            }
        }
    /* method doesn't exist, so throw an exception */
    throw(new JiBDebugDBException());
    }

    /**
     * Find the method information in the database using method name
     *  and descriptor.
     *
     * @param cl            Class information to find method in
     * @param method        Method name to search for
     * @param descriptor    Method descriptor to search for
     * @return              DBMethodItem found in database
     *
     * @exception JiBDebugDBException Thrown if method doesn't exist
     */
    private DBMethodItem findMethod(DBClassItem cl, String method,
                            String descriptor) throws JiBDebugDBException
    {
    /* find the method in the database and return it's info */
    return(findMethod(cl,method + descriptor));
    }

    /**
     * Given a filename and line number, returns the name of the class
     *  that contains the line number in the filename being passed.
     *
     * @param fileName          Name of the sourcefile containing line number
     * @param lineNumber        Line of source code being searched for
     * @return                  String containing class name found
     *
     * @exception JiBDebugDBException Thrown if class is not found
     */
    public String getClassName(String fileName, int lineNumber)
                                throws JiBDebugDBException
    {
    /* step through source files looking for source file */
    for(int i = 0; i < Classes.size(); i++)
    {
        /* get class item info */
        DBClassItem cl = (DBClassItem)Classes.elementAt(i);
        /* if found source file, step through methdes for linenumber */
        if(cl.getSourceFileName().equals(fileName))
        {
            /* step through method items in the class */
            for(int j = 0; j < cl.getMethodsVector().size(); j++)
            {
                /* get method item info from class */
                DBMethodItem it = (DBMethodItem)cl.getMethodsVector().
                    elementAt(j);
                /* step through (sparse) vector for the line number     */
            /* we need to step through vector since it is not order */
            /* by line numbers, but rather PCs                      */
            for(int k = 0; k < it.LineNumbers.size(); k++)
            {
                 // The first match in storage order wins. A line number recorded in several
                 // classes or methods of the same source file resolves to the earliest one.
                 DBLineNumber ln = (DBLineNumber) it.LineNumbers.elementAt(k);
                 /* if found linenumber, return classname */
                 if(ln.LineNumber == lineNumber)
                    return(cl.getName());  /* return class name found */
            }
        }
        }
    }
    /*  if reached this point, didn't find source file and line number
        generate exception
    */
    throw(new JiBDebugDBException());
    }

    /**
     * Returns the number of classes available in the database.
     *
     * @return                  integer value containing number of classes
     */
    int getClassesCount()
    {
    return(Classes.size());
    }

    /**
     * Given a class name, method name, and PC value, returns the
     *  line number in the method descriptor as designated by the PC.
     *
     * @param className         String names of class containing source line.
     * @param methdes           String name of method containing source line.
     * @param pc                PC value designating the line
     *
     * @return                  int value holding the line number
     *
     * @exception JiBDebugDBException Thrown if class doesn't exist or PC not found
     */
    public int getLineNumber(String className, String methdes, int pc)
        throws JiBDebugDBException
    {
    /* search the database for the class */
    DBClassItem cl= findClass(className);

    /* now search the database for the methods description */
    DBMethodItem it = findMethod(cl,methdes);

    /* first make sure the linenumber vector is sorted */
    it.sortLineNumbersByPC();

    /* step through (sparse) vector for the pc */
    /* we need to step through vector since it is not order */
    /* by line numbers, but rather PCs                      */
    for(int k = 0; k < it.LineNumbers.size(); k++)
    {
        // Entries are in ascending PC order here. An exact PC match returns its line. Otherwise
        // the first entry with a larger PC returns the line of the entry before it: with entries
        // 0→10, 5→11 and 9→12, a pc of 7 gives 11, and a pc past the last entry gives 12.
        DBLineNumber ln = (DBLineNumber) it.LineNumbers.elementAt(k);
        if(pc == ln.PC)
           /* return the line number found */
       return(ln.LineNumber);
    /* now for those special circumstances,
       we don't know the exact PC of the line number
          so use the formula below to try to get such info */
    else if(pc < ln.PC && k != 0)
    {
       ln = (DBLineNumber) it.LineNumbers.elementAt(k-1);
       return(ln.LineNumber);
    }
    }
    if(it.LineNumbers.size() > 0 && pc > ((DBLineNumber) it.LineNumbers.lastElement()).PC)
       return(((DBLineNumber) it.LineNumbers.lastElement()).LineNumber);

    /* did not find line number mapping for program counter */
    throw(new JiBDebugDBException());
    }

    /**
     * Same as other getLineNumber, except method name and descriptor
     *  must be explicitly provided.
     *
     * @param className         String names of class containing source line.
     * @param method            String name of method containing source line.
     * @param descriptor        String name of method descriptor containing source line.
     * @param pc                PC value designating the line
     *
     * @return                  int value holding the line number
     *
     * @exception JiBDebugDBException Thrown if class doesn't exist or PC not found
     */
    public int getLineNumber(String className, String method,
                    String descriptor, int pc) throws JiBDebugDBException
    {
    /* search the database for the classes item */
    return (getLineNumber(className,method+descriptor,pc));
    }

    /**
     * Given a pc value, slot, class, and method name, returns the
     *  descriptor of the local variable located at the location.
     *
     * @param className         String names of class containing method/local variable.
     * @param methdes           String name of method containing local variable.
     * @param pc                PC value designating the slot location
     * @param slot              Slot location of local variable in frame
     *
     * @return                  String descriptor of the local variable
     *
     * @exception JiBDebugDBException Thrown if class, method, pc, or slot not found
     */
    public String getLocalVariableDescriptor(String className, String methdes,
                                int pc, int slot) throws JiBDebugDBException
    {
    /* search the database for the class */
    DBClassItem cl= findClass(className);

    /* now search the database for the method's description */
    DBMethodItem it = findMethod(cl,methdes);

    /* step through (sparse) vector for the pc */
    for(int k = 0; k < it.LocalVariables.size(); k++)
    {
        /* get the next local variables item */
        DBLocalVariable lv = (DBLocalVariable)it.LocalVariables.elementAt(k);

        /* make sure pc is between start of lv and its end range */
        if(pc >= lv.PC && pc < (lv.PC + lv.Length))
        {
        /* now make sure that the slot value is valid */
        if(slot == lv.Index)
           /* return the descriptor */
       return(lv.Descriptor);
        }
    }

    /* did not find local variable given pc, method, class, slot info */
    throw(new JiBDebugDBException());
    }

    /**
     * Given a pc value, local variable name, class, and method name,
     *  returns the slot number of the local variable in the database.
     *
     * @param className         String names of class containing method/local variable.
     * @param methdes           String name of method containing local variable.
     * @param varname           String name of local variable being searched for.
     * @param pc                PC value designating our stopping location
     *
     * @return                  int value holding the slot location
     *
     * @exception JiBDebugDBException Thrown if class, method, pc, or local variable not found
     */
    public int getLocalVariableID(String className, String methdes,
                                String varname, int pc) throws JiBDebugDBException
    {
    /* search the database for the class */
    DBClassItem cl= findClass(className);

    /* now search the database for the methods description */
    DBMethodItem it = findMethod(cl,methdes);

    /* step through (sparse) vector for the pc */
    for(int k = 0; k < it.LocalVariables.size(); k++)
    {
        /* get the next local variables item */
        DBLocalVariable lv = (DBLocalVariable)it.LocalVariables.elementAt(k);

        /* make sure name of the variable matches */
        if(lv.Name.equals(varname))
        {
        /* now make sure that pc is inside of  pc range */
        if(pc >= lv.PC && pc < (lv.PC + lv.Length))
           /* return the slot (index) value */
       return(lv.Index);
        }
    }

    /* did not find local variable given pc, method, class, variable name */
    throw(new JiBDebugDBException());
    }

    /**
     * Given a pc value, method name, and class, returns the
     *  list of slot numbers in an array for all local variables
     *  found in a method and class at the location designated by
     *  the pc value.
     *
     * @param className         String names of class containing method/local variable.
     * @param methdes           String name of method containing local variable.
     * @param pc                PC value designating our stopping point
     *
     * @return                  int array of slot/index numbers
     *
     * @exception JiBDebugDBException Thrown if class, method, pc, or slot not found
     */
    public int[] getLocalVariableList(String className, String methdes,
                                int pc) throws JiBDebugDBException
    {
    /* search the database for the class */
    DBClassItem cl= findClass(className);

    /* now search the database for the methods description */
    DBMethodItem it = findMethod(cl,methdes);

    /* holds the local variable slot list */
    int [] lvlist = new int [it.LocalVariables.size()];

    // lvlist is sized for every entry as an upper bound. lvcount counts the entries whose
    // half-open range covers pc; PC 4 with Length 10 covers 4 through 13.
    int lvcount = 0;

    /* step through (sparse) vector for the pc */
    for(int k = 0; k < it.LocalVariables.size(); k++)
    {
        /* get the next local variables item */
        DBLocalVariable lv = (DBLocalVariable)it.LocalVariables.elementAt(k);

        /* make sure pc is between start of lv and its end range */
        if(pc >= lv.PC && pc < (lv.PC + lv.Length))
        {
        /* add the variable slot to the list at its proper location */
        lvlist[lvcount++] = lv.Index;
        }
    }

    /* if found at least one item, return the list of variables */
    if(lvcount > 0)
    {
        // The result is trimmed to the matching count. No match throws rather than returning an
        // empty array.
        int [] temp = new int [lvcount];
        System.arraycopy(lvlist,0,temp,0,lvcount);
        return(temp);
    }
    else
    /* did not find at least one local variable at that pc, method, class */
        throw(new JiBDebugDBException());
    }

    /**
     * Given a slot/index number, pc value, method name, and class
     *  returns the name of the local variable that occupies that
     *  slot at that pc location within the method of the class.
     *
     * @param className         String names of class containing method/local variable.
     * @param methdes           String name of method containing local variable.
     * @param slot              int value holding the location of the slot
     * @param pc                PC value designating our stopping point
     *
     * @return                  String name of local variable
     *
     * @exception JiBDebugDBException Thrown if class, method, pc, or slot not found
     */
    public String getLocalVariableName(String className, String methdes,
                                int slot, int pc) throws JiBDebugDBException
    {
    /* search the database for the class */
    DBClassItem cl= findClass(className);

    /* now search the database for the method description       */
    DBMethodItem it = findMethod(cl,methdes);

    /* step through (sparse) vector for the pc */
    for(int k = 0; k < it.LocalVariables.size(); k++)
    {
        /* get the next local variables item */
        DBLocalVariable lv = (DBLocalVariable)it.LocalVariables.elementAt(k);

        /* make sure pc is between start of lv and its end range */
        if(pc >= lv.PC && pc < (lv.PC + lv.Length))
        {
        /* now make sure that the slot value is valid */
        if(slot == lv.Index)
        {
           /* return the local variable name */
           return(lv.Name);
        }
        }
    }

    /* did not find local variable name at that pc, method, class */
    throw(new JiBDebugDBException());
    }

    /**
     * Same as other getLocalVariableName, except that method name and
     *  descriptor must be explicitly provided.
     * @param className         String names of class containing method/local variable.
     * @param method            String name of method being searched
     * @param descriptor        String name of method descriptor being searched.
     * @param slot              int value holding the location of the slot
     * @param pc                PC value designating our stopping point
     *
     * @return                  String name of local variable
     *
     * @exception JiBDebugDBException Thrown if class, method, pc, or slot not found
     */
    public String getLocalVariableName(String className, String method,
                    String descriptor, int slot, int pc) throws JiBDebugDBException
    {
    /* search the database for the classes item */
    return(getLocalVariableName(className,method+descriptor,slot,pc));
    }

    /**
     * Given a sourcefile and line number, returns the name
     *  of the method whose code contains the line number.
     *
     * @param sourceFile        String name of sourcefile being searched
     * @param lineNumber        int value holding the location of the line
     *
     * @return                  String name of method descriptor found
     *
     * @exception JiBDebugDBException Thrown if sourcefile or line number not found.
     */
    public String getMethDesName(String sourceFile, int lineNumber)
                    throws JiBDebugDBException
    {
    /* step through source files looking for source file */
    for(int i = 0; i < Classes.size(); i++)
    {
        /* get class item info */
        DBClassItem cl = (DBClassItem)Classes.elementAt(i);
         /* if found source file, step through methdes for linenumber */
        if(cl.getSourceFileName().equals(sourceFile))
        {
            /* step through method items in the class */
            for(int j = 0; j < cl.getMethodsVector().size(); j++)
            {
                /* get method item info from class */
                DBMethodItem it =
                    (DBMethodItem)cl.getMethodsVector().elementAt(j);
                /* step through (sparse) vector for the line number     */
            /* we need to step through vector since it is not order */
            /* by line numbers, but rather PCs                      */
            for(int k = 0; k < it.LineNumbers.size(); k++)
            {
                 // Returns the name and descriptor joined in the key form findMethod expects, e.g.
                 // "main([Ljava/lang/String;)V".
                 DBLineNumber ln = (DBLineNumber) it.LineNumbers.elementAt(k);
                 /* if found line number, return method descriptor */
                 if(ln.LineNumber == lineNumber)
                     /* return the name of the methods descriptor */
                    return(it.Name+it.Name2);
            }
        }
        }
    }

    /* didn't find method, so exception */
    throw(new JiBDebugDBException());
    }

    /**
     * Given a sourcefile and line number, returns the pc
     *  of the line defined by the sourcefile.
     *
     * @param sourceFile        String name of sourcefile being searched
     * @param lineNumber        int value holding the location of the line
     *
     * @return                  int value holding the pc value
     *
     * @exception JiBDebugDBException Thrown if sourcefile or line number not found.
     */
    public int getOffset(String sourceFile, int lineNumber)
                    throws JiBDebugDBException
    {
    /* step through source files looking for source file */
    for(int i = 0; i < Classes.size(); i++)
    {
        /* get class item info */
        DBClassItem cl = (DBClassItem)Classes.elementAt(i);
        /* if found source file, step through methdes for linenumber */
        if(cl.getSourceFileName().equals(sourceFile))
        {
            /* step through method items in the class */
            for(int j = 0; j < cl.getMethodsVector().size(); j++)
            {
                /* get method item info from class */
                DBMethodItem it =
                    (DBMethodItem)cl.getMethodsVector().elementAt(j);
                 /* step through (sparse) vector for the linenumber      */
                 /* we need to step through vector since it is not order */
                 /* by line numbers, but rather PCs first.               */
                 for(int k = 0; k < it.LineNumbers.size(); k++)
                 {
                 // A source line may map to several PCs. The first one stored in this method's
                 // list is returned.
                 DBLineNumber ln = (DBLineNumber) it.LineNumbers.elementAt(k);
                 /* if found linenumber, return the pc */
                 if(ln.LineNumber == lineNumber)
                     /* return the pc of the line number found */
                    return(ln.PC);
                 }
        }
    }

    }

    /* method is not found */
    throw(new JiBDebugDBException());
    }

    /**
     * Find the source file name for a class.
     *
     * @param className         String name of class being searched.
     *
     * @return                  String name of the source file found
     */
    public String getSourceFilename(String className)
    throws JiBDebugDBException
    {
    /* search the database for the class */
    DBClassItem cl= findClass(className);
    return(cl.getSourceFileName());
    }

    /* builds a hex string from an integer value */
    public String toHexString(int num)
    {
    String returnstring = "";
    // Pads to two digits only below 16: 5 gives "05" and 300 gives "12c". LoadDB parses any width.
    if(num < 16) returnstring += "0";
    returnstring += Integer.toHexString(num);
    return returnstring;
    }
}
