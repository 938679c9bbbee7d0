/*
 * Collects every .class file under a directory tree, sorts the paths with ClassSort, disassembles
 * each file into a Disassembler and registers it in a fresh JiBDB that is then saved. go reloads
 * that saved database, and WriteJiBROM uses it to modify every class in the shared Classes vector
 * before writing assembler include files: the API offset table, the ROM image bytes, the native
 * method externs and jump table, the equates, and the exception translation table. main parses the
 * options, can point System.out at a debug file while progress text stays on the screen, and
 * prints statistics on request. goDB must run before WriteJiBROM or any stats method, because only
 * goDB fills Classes, and the order of Classes sets the order of both the offset table and the
 * image.
 */
import com.fenlavan.tiniconvertor.A51OutputStream;
import com.fenlavan.tiniconvertor.ClassSort;
import com.fenlavan.tiniconvertor.CodeAttribute;
import com.fenlavan.tiniconvertor.DebugState;
import com.fenlavan.tiniconvertor.Disassembler;
import com.fenlavan.tiniconvertor.DisassemblerException;
import com.fenlavan.tiniconvertor.GetOpt;
import com.fenlavan.tiniconvertor.JiBDB;
import com.fenlavan.tiniconvertor.JiBDBException;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds a JiB database from a directory of class files, modifies the classes
 * and writes the API, equate, native method and exception include files for the ROM.
 **/

public class BuildTINIROM
{
   static final  String       BuildTINIROMVersion   = "0.62 INTERNAL for TINI";
   static final  String       BuildTINIROMDate      = "January 18, 2001";
   static final  String       BuildTINIROMCopyright = "Copyright (C) 1996 - 2001 Sample Chipworks Ltd.";

   /**
    * Disassemblers in the order AddFile appended them. The vector is null until goDB runs, and
    * each goDB call replaces it.
    */
   private Vector    Classes;
   /**
    * Copied into each Disassembler in WriteJiBROM and into the new JiBDB in goDB. It also gates
    * the per-class dumps and the reflection log lines.
    */
   public boolean    debugMessages       = false;
   private static String    jibversion          = "Widget";
   private static String    javacardversion     = "2.0";
   /**
    * Set to the original System.out in main before any -r redirect, so the banner, usage and
    * progress text still reach the screen after System.out is replaced.
    */
   private static PrintStream    console          = null;
   /**
    * Turned on only by the -r option. It makes the modify and write loops print a class index
    * every 20 classes.
    */
   private static boolean useProgressMessages 	= false;

   /**
    * Adds a single File to the JiBDB. The file will be added in all its 
    * glory, into the Disassembler array and it's dependencies and such
    * will be added to the JiBDB. No modifications will be made in this step
    * to the structures.
    *
    * @param  filename File to add.
    * @param newDB  The new databse to add it into.
    * @exception JiBDBException JiBDB exception
    */
   void AddFile(String filename, JiBDB newDB) throws JiBDBException
   {
      try
      {
         // The class is appended to Classes before it is parsed, so Classes keeps the same order
         // as the calls to AddFile.
         FileInputStream fis = new FileInputStream(filename);
         DataInputStream dis = new DataInputStream(fis);
         DebugState.out.println("Adding file: " + filename);
         Disassembler d = new Disassembler(dis);
         Classes.addElement(d);
         // The file name is recorded only after disassembly has succeeded.
         d.disassemble();
         d.setFileName(filename);
         fis.close();
         // A database failure is logged with the class name and then rethrown unchanged, so goDB
         // stops at the first bad class.
         try
         {
            d.AddClassToDB(newDB, null, false);
         }
         catch (JiBDBException e)
         {
            DebugState.out.println("Could not Add class "
               + d.ClassNameString + " JiBDB Error: " + e);
            throw e;
         }
      }
      catch (IOException e)
      {
         DebugState.out.println("Could not open: " + filename);
         DebugState.out.println(e);
         throw new JiBDBException(e.getMessage());
      }
      catch (DisassemblerException e)
      {
         DebugState.out.println("Could not Add class " + filename
            + " Disassembler Error: " + e);
         // This rethrow compiles under a throws clause that names only JiBDBException, so
         // DisassemblerException must be unchecked or a subtype of JiBDBException.
         throw e;
      }
   }

   /**
    * Gets all the Files below a directory, using recursion.
    *
    * @param  directory Directory to start.
    * @param  filenames Vector of filenames as Strings to add to. Filled
    * on recursion.
    * @return A Vector of files for the JiBDB.
    */
   private Vector Recurse(String directory, Vector filenames)
   {
      File topdir = new File(directory);
      String[] curdir = topdir.list();
      // Children are joined to the absolute path, so every collected name is absolute whatever
      // directory was given.
      String curpath = topdir.getAbsolutePath() + File.separatorChar;

      for (int i = 0; i < curdir.length; i++)
      {
         File curfile = new File(curpath + curdir[i]);

         // Subdirectories are searched depth first into the same vector. Only names ending in
         // .class are kept, and other files are skipped.
         if (curfile.isDirectory() == true)
         {
            DebugState.out.println("directory: " + curfile.getAbsolutePath());

            Recurse(curpath + curdir[i], filenames);
         }
         else if (curdir[i].endsWith(".class"))
         {
            filenames.addElement(curpath + curdir[i]);
            DebugState.out.println(curpath + curdir[i]);
         }
      }
      // Returns the same vector that was passed in. Its order follows File.list, which has no
      // defined order, and that is why goDB sorts the result.
      return filenames;
   }

   /**
    * Works in phases over Classes: it modifies every class, writes the offset table, writes the
    * ROM image, writes the native tables, and then writes the equate and exception translation
    * files. When apioffsets is non-null, the offset table and the native tables each go to their
    * own file. When it is null, both are written into apibytes.
    */
   private void WriteJiBROM(String apibytes, String apiequ,
      String apioffsets, String nativeoffsets, String exceptiontrans, JiBDB apiDB) 
		throws JiBDBException, DisassemblerException 
	{
      // Running byte position of the class being placed in the image. It is written out as each
      // class's entry in the offset table.
      int currentoffset = 0;

      try
      {
         PrintWriter pw;
         FileWriter fw;

		   console.println("Writing: " + apibytes);
         if (apioffsets != null) {
			   FileWriter offsetsWriter = new FileWriter(apioffsets);
			   BufferedWriter bw = new BufferedWriter(offsetsWriter);
				pw = new PrintWriter(bw);
		  	}
		  else {	
	         fw = new FileWriter(apibytes);
		      BufferedWriter bw = new BufferedWriter(fw);
		      pw = new PrintWriter(bw);
		  	}	
		  printCopyright(pw);

			// Modify step - make all the API modifications to the 
			// Disassemblers.
			console.println("Modifying API");
         // Every class must be modified before any offsets are computed, because the lengths read
         // below describe the modified class and not the original.
         for (int i = 0; i < Classes.size(); i++)
         {
				// With -r, prints the progress indexes 0, 20, 40, and so on to the console.
				if(useProgressMessages && (i%20) == 0) 
					console.print(i + ", ");
            Disassembler d = (Disassembler) Classes.elementAt(i);
				d.debugMessages = debugMessages;
				// dump class before modification if in debug mode
				if(debugMessages) {
            	// In debug mode, the class is dumped before modification so it can be compared
            	// with the tables printed afterwards.
            	d.output();
				}

				d.doAllModifications(apiDB);

				if(debugMessages)
					d.printMethodDispatchTable();
				if(debugMessages)
					d.printInterfaceTable();
				if(debugMessages)
					d.printInterfaceArray();
				if(debugMessages)
					d.printStringBlock();
         }
			if(useProgressMessages) console.println();

			// This step will get the 'Offset Table' information
			// from the class in preparation for writing
         pw.println();
         pw.println("ROM_API_Offset_Table:");
			A51OutputStream a51 = new A51OutputStream(pw);
			// DataOutputStream writes big-endian, so the table opens with a two-byte class count.
			// For example, 300 classes are written as 01 2C.
			DataOutputStream conv = new DataOutputStream(a51);
			conv.writeShort(Classes.size());
			conv.flush();
			a51.resetCounter();
				
         for (int i = 0; i < Classes.size(); i++)
         {
				// Each entry is a three-byte big-endian offset, and the next offset adds 2 plus
				// the info block length plus the modified length. Example: the first class is at
				// 0, and with an info block of 10 and a modified length of 30, the next entry is
				// 42, written as 00 00 2A.
				conv.write((currentoffset >> 16) & 0xFF);
				conv.write((currentoffset >> 8) & 0xFF);
				conv.write((currentoffset) & 0xFF);
				currentoffset += 2;

            Disassembler d = (Disassembler) Classes.elementAt(i);

				currentoffset += d.getInfoBlockLength();
				currentoffset += d.getModifiedLength();
         }
			conv.flush();
         pw.println();

	 		// close offsets file and continue in the API bytes file
         if (apioffsets != null) {
				// Closes the offsets file. The API bytes file is created only at this point on
				// this path.
				pw.close();
	         fw = new FileWriter(apibytes);
		      BufferedWriter bw = new BufferedWriter(fw);
		      pw = new PrintWriter(bw);
			}	

			// Data is modified - The dispatch numbers and Exception tags
			// are squared away, the strings have been added. The ROM image can be written
			console.println("Writing API");
			pw.println();
			pw.println("ROM_API_Start:");
         // Same Classes order as the offset table. The offsets above line up with the image only
         // if the classes are written in this order.
         for (int i = 0; i < Classes.size(); i++)
         {
				if(useProgressMessages && (i%20) == 0) 
					console.print(i + ", ");
            Disassembler d = (Disassembler) Classes.elementAt(i);
            DebugState.out.println("Writing Class: " + d.getClassName());
            d.writeRomImage(pw, apiDB, null);
         }
			if(useProgressMessages) console.println();
			pw.println();

			// write the Native Method table to the natoffs file or the API bytes file
         if (apioffsets != null) {
				pw.close();
	         fw = new FileWriter(nativeoffsets);
	         BufferedWriter bw = new BufferedWriter(fw);
		      pw = new PrintWriter(bw);
				printCopyright(pw);
			}
			pw.println();
			pw.println("; Native Method table externs");
         int i;

         for (i = 0; i < apiDB.getNativeMethodsCount(); i++)
         {
            String str = apiDB.nativeMethodName(i);

            // The label is cut at the last "Native" and then prefixed. For example, getTimeNative
            // becomes Native_getTime, doNativeCall becomes Native_do, and a name without "Native"
            // such as foo becomes Native_foo.
            if (str.lastIndexOf("Native") > -1)
            {
               str = str.substring(0, str.lastIndexOf("Native"));
            }
            str = "Native_"+str;
     				pw.println("extrn code ("+str+")");
         }
			pw.println();
			pw.println("; Native Method jump table");
			pw.println("NM_ADDRS:");
         // Uses the same derivation and the same index order as the externs, so entry i of
         // NM_ADDRS is native method i of the database.
         for (i = 0; i < apiDB.getNativeMethodsCount(); i++)
         {
            String str = apiDB.nativeMethodName(i);

            if (str.lastIndexOf("Native") > -1)
            {
               str = str.substring(0, str.lastIndexOf("Native"));
            }
            str = "Native_"+str;
  				pw.println("DT "+str);
         }
  			// Closes whichever writer was opened last: natoffs when apioffsets is set, apibytes
  			// otherwise.
  			pw.close();
      }
      catch (IOException e)
      {
         DebugState.out.println("Could not open: " + apibytes);
         DebugState.out.println(e);
         System.exit(1);
      }

		// write the equate file
		try {
			DebugState.out.println("Writing: " + apiequ);
      	FileWriter fw = new FileWriter(apiequ);
      	BufferedWriter bw = new BufferedWriter(fw);
           PrintWriter pw = new PrintWriter(bw);

			// Only the first two version bytes are used below.
			byte[] version = apiDB.GetVersionBytes();
         pw.println();
        	pw.print("ROMAPIVersion1 equ 0");
			// Writes two uppercase hex digits after a leading 0 and adds the H suffix. For
			// example, 0x05 becomes 005H and 0xA3 becomes 0A3H, so the value always starts with a
			// digit.
			if((version[0]&0xff) < 0x10)
				pw.print("0");
       	pw.println(Integer.toHexString(version[0]&0xFF).toUpperCase()+"H");
        	pw.print("ROMAPIVersion2 equ 0");
			if((version[1]&0xFF) < 0x10)
				pw.print("0");
       	pw.println(Integer.toHexString(version[1]&0xFF).toUpperCase()+"H");

         pw.println();
         // The four version nibbles become quoted characters in lowercase hex, because no
         // toUpperCase is applied here. For example, bytes 0x12 and 0x3A give '1', '2', '3', 'a'.
         pw.print("API1 equ '");
         pw.println(Integer.toHexString(version[0]>>4&0xF) + "'");
         pw.print("API2 equ '");
         pw.println(Integer.toHexString(version[0]&0xF) + "'");
         pw.print("API3 equ '");
         pw.println(Integer.toHexString(version[1]>>4&0xF) + "'");
         pw.print("API4 equ '");
         pw.println(Integer.toHexString(version[1]&0xF) + "'");
			pw.println();
         int count = 0;
			// These track class indexes, not tags. The tags are looked up only when the min and
			// max lines are printed.
			int minexception = 999999;
			int maxexception = 0;
         int i;

			pw.println("; ***** Begin Throwable Equates *****");
         for (i = 0; i < apiDB.getClassesCount(); i++)
         {
				if(apiDB.isThrowable(i)) {
					if(i < minexception)
						minexception = i;
					if(i > maxexception)
						maxexception = i;
         		String str = apiDB.className(i);
  					pw.print(str.replace('/', '_'));
	  				pw.print("\tequ\t0");
  					// Throwable classes are numbered 1, 2, 3 and so on in database class order, in
  					// hex. For example, the tenth is 0AH. Slashes in the name become underscores,
  					// so java/lang/Throwable becomes java_lang_Throwable.
  					pw.print(Integer.toHexString(count + 1));
				  	pw.println("H");
        			count++;
				}
         }
  			pw.print("MinExceptionNum equ 0");
  			pw.println(Integer.toHexString(apiDB.classTag(minexception)) + "H"); 
	  		pw.print("MaxExceptionNum equ 0");
  			pw.println(Integer.toHexString(apiDB.classTag(maxexception)) + "H"); 
         // Printed in decimal, unlike the hex equates around it.
         pw.println("ThrowableCount equ " + count);
			pw.println("; ***** End Throwable Equates *****");
			pw.println();

			pw.println("; Class number equate area");
         // One class number equate per Disassembler, looked up by name in the reloaded database
         // rather than taken from the position in Classes.
         for (i = 0; i < Classes.size(); i++)
         {
            Disassembler oneclass = (Disassembler) Classes.elementAt(i);
				pw.print(oneclass.ClassNameString.replace('/', '_'));
				pw.println("_CLASSNUM equ 0" + 
					Integer.toHexString(apiDB.classTag(oneclass.ClassNameString)) + "H");
				// Thread and ThreadGroup also get the dispatch numbers of their run and uncaught
				// exception methods.
				if( oneclass.ClassNameString.equals("java/lang/Thread") ) {
					pw.print("THREAD_RUN_METHODNUMBER equ 0");
					pw.print(Integer.toHexString(oneclass.getRunMethodDispatchNumber()));
					pw.println("H");
				}
				if( oneclass.ClassNameString.equals("java/lang/ThreadGroup") ) {
					pw.print("THREADGROUP_UNCAUGHTEXCEPTION_METHODNUMBER equ 0");
					pw.print(Integer.toHexString(oneclass.getUncaughtExceptionMethodDispatchNumber()));
					pw.println("H");
				}
         }
  			pw.close();
      }
      catch (IOException e)
      {
         DebugState.out.println("Could not open: " + apiequ);
         DebugState.out.println(e);
         System.exit(1);
      }

		// write exception translation table
		try {
	      // The table holds the two-byte big-endian class tag of each throwable class, in the same
	      // order as the throwable equates. Entry k, counted from 0, therefore belongs to equate
	      // value k+1.
	      FileWriter fw = new FileWriter(exceptiontrans);
	      BufferedWriter bw = new BufferedWriter(fw);
		   PrintWriter pw = new PrintWriter(bw);
			A51OutputStream a51 = new A51OutputStream(pw);

			pw.println("; Exception Translation Table");
			pw.println("Exception_Trans:");
			// The header lines are flushed first because the table bytes reach the same writer
			// through a51, and they must appear after the label.
			pw.flush();

         for (int i = 0; i < apiDB.getClassesCount(); i++)
         {
				if(apiDB.isThrowable(i)) {
				   int classtag = apiDB.classTag(i);
					a51.write((classtag >> 8) & 0xFF);
					a51.write(classtag & 0xFF);
				}
   		}
	      pw.println();
			a51.flush();
			a51.close();
      }
      catch (IOException e)
      {
         DebugState.out.println("Could not open: " + exceptiontrans);
         DebugState.out.println(e);
         System.exit(1);
      }


   }

   /**
    * @param directory Directory to start searching at
    * @param version Version set in the JiB database
    * @param DBname Write JiB database here.
    * @param apibytes File for API bytes
    * @param apiequ File for API equates
    * @param apioffsets File for API offset table
    * @param nativeoffsets File for native method table
    * @param exceptiontrans File for exception translation table
    */
   public void go(String directory, String version, String DBname,
      String apibytes, String apiequ, String apioffsets,
      String nativeoffsets, String exceptiontrans) 
			throws JiBDBException, DisassemblerException
   {
		CodeAttribute.showModifiedByteCodes();
		console.println("Building database");
      // Builds the database and saves it to DBname, then loads it back from that file. WriteJiBROM
      // therefore works from the saved form, while Classes still holds the Disassemblers that goDB
      // made in memory.
      goDB(directory, DBname, version);

      JiBDB DB = new JiBDB();

      DB.LoadDB(DBname);
		WriteJiBROM(apibytes, apiequ, apioffsets, 
				nativeoffsets, exceptiontrans, DB);
   }

   /**
    * @param directory Directory to start searching at
    * @param outfile Write JiB database here.
    * @param version Version set in the JiB database
    */
   public void goDB(String directory, String outfile, String version)
	 	throws JiBDBException 
   {
      File topdir = new File(directory);
      Vector filenamevect = new Vector();

      // A path that is not a directory is only logged. The run continues with no files and saves a
      // database that holds no classes.
      if (!topdir.isDirectory())
      {
         DebugState.out.println(directory + " is not a directory.");
      }
      else
      {
         filenamevect = Recurse(directory, filenamevect);
      }

      String[] filenames = new String[filenamevect.size()];

      // ClassSort.sort returns nothing here, so any reordering happens in the array itself, and
      // that order becomes the order of Classes.
      filenamevect.copyInto(filenames);

      // Easy case... Call the ClassSort to sort
      ClassSort.sort(filenames);
      for (int i = 0; i < filenames.length; i++)
      {
         DebugState.out.println(filenames[i]);
      }

      // Disassemble every class and add it to a new database
      Classes = new Vector();

		JiBDB newDB = new JiBDB();
		newDB.debugMessages = debugMessages;
		// The version is set before any class is added and is saved with the database.
		newDB.SetVersion(version);
      for (int i = 0; i < filenames.length; i++)
      {
         AddFile(filenames[i], newDB);
      }

		// The static dependency step sees both the disassembled classes and the database before
		// the save, so whatever it changes is what gets saved.
		ClassSort.SortStaticDependencies(Classes, newDB, false);
		newDB.SaveDB(outfile);
   }

   /**
    * Drives the thing. First, a JiB database is made. Then, it is loaded into a 
    * JiBDB, and the code is written.
    * @param args -f directory, -d JiB database, -i version and the other options
    */
   public static void main(String[] args)
   {
      String directory = null;
      String jibdbfile = null;
      String version = null;
      String debugfile = null;
		boolean doStats = false;
		boolean doDebug = false;
		PrintStream newPrintStream = null;
	
		console = System.out;

		// The banner goes to console before any redirect, so it always reaches the original
		// standard output.
		console.println("BuildTINIROM (BA)");
		console.println("Version " + BuildTINIROMVersion);
		console.println(BuildTINIROMDate);
		console.println(Disassembler.Version + ", " + Disassembler.Date);
		console.println("JiBDB 0.60 for TINI, November 10, 2000");
		console.println(BuildTINIROMCopyright);

		// parse the command line options
		GetOpt myopts = new GetOpt(args, "f:d:i:sr:b");

      // In the option string, f, d, i and r take an argument (they are followed by a colon), while
      // s and b are plain flags. The loop runs until getopt returns -1.
      for (;;)
      {   
			int opt = myopts.getopt();
			if(opt == -1) break;
         switch (opt)
			{
				case 'r':
					debugfile = myopts.optArgGet();
					useProgressMessages = true;
					break;
				case 'b':
					doDebug = true;
					break;
				case 'f':
	            directory = myopts.optArgGet();
					break;
				case 'd':
	            jibdbfile = myopts.optArgGet();
					break;
				case 'i':
	            version = myopts.optArgGet();
					break;
				case 's':
					doStats = true;
					break;
	         // Unknown options are ignored without a message.
	         default:
			}
		}
		
      // -f, -d and -i are all required. If any is missing, usage is printed and the process exits
      // with status 0.
      if (directory == null || jibdbfile == null || version == null)
      {
         console.println("USAGE: BuildTINIROM -f <directory> -d <JiB database> -i <version>");
			console.println("Other options");
			console.println("-s (generate statistics)");
			console.println("-b (generate debug messages)");
         console.println("-r < file> (redirect debug output to file, with console stats)");
         System.exit(0);
      }

		if(doStats)
			console.println("Compiling stats on this run.");
		
		if(doDebug)
			console.println("Copious debug mode.");
		else 
			console.println("Minimal debug mode.");

		// The replacement stream auto-flushes, so debug text reaches the file even if the process
		// exits early. The console field keeps the screen output.
		if(debugfile != null) {
			try {
				console.println("Setting debug output to file: " + debugfile);
   		   newPrintStream = new PrintStream(new FileOutputStream(debugfile), true);
      		System.setOut(newPrintStream);
			} catch (IOException e) {
				console.println("Error opening debugfile: " + debugfile + " exception " + e);
				System.exit(1);
			}
		}

  		try
      {
			BuildTINIROM builder = new BuildTINIROM();
			builder.debugMessages = doDebug;

			DebugState.debugOn = doDebug;
			// DebugState.out is read after the possible redirect, so all debug output follows -r
			// into the file.
			DebugState.out = System.out;

         // The output names are fixed and relative to the working directory. Because the offsets
         // name is non-null, the offset and native tables go to their own files.
         builder.go(directory, version, jibdbfile, "apibytes.inc",
               "apiequ.inc", "apioffs.inc", "natoffs.inc", "etrans.inc");

			// The statistics read Classes, so they can only run after go has filled it.
			if(doStats) {
    			builder.printPercentages();
				builder.printStats();
				builder.printReflectionStats();
			}
			console.println("BuildTINIROM Finished");
      }
      catch (Exception e)
      {
			console.println("BuildTINIROM Unhandled exception: " + e); 
			e.printStackTrace();
         System.exit(1);
      }
		System.exit(0);
   }

   /**
    * Checks whether the first class is throwable. If it is, it is swapped
    * with the first class that is not throwable. If not, nothing is done.
    */
   private void makeSureExceptionIsNotFirst(JiBDB DB)
   {
      if (DB.isThrowable(0) == true)
      {
         Disassembler throwable = (Disassembler) Classes.elementAt(0);

         for (int i = 1; i < Classes.size(); i++)
         {
            if (DB.isThrowable(i) == false)
            {
               Disassembler next = (Disassembler) Classes.elementAt(i);

               DB.swapClassTag(next.getClassName(), 0);
               Classes.removeElementAt(0);
               Classes.insertElementAt(next, 0);
               Classes.removeElementAt(i);
               Classes.insertElementAt(throwable, i);
               return;
            }
         }
      }
   }

	/**
	 * Writes the header as assembler comment lines, each starting with a semicolon, followed by
	 * one blank line.
	 */
	private void printCopyright(PrintWriter pw) {
		pw.println(";    Copyright (C) 1996, 97, 98, 99, 2000 Sample Chipworks Ltd. ");
		pw.println(";    All rights Reserved. Printed in U.S.A.");
		pw.println(";    This software is protected by copyright laws of");
		pw.println(";    the United States and of foreign countries.");
		pw.println(";    This material may also be protected by patent laws of the United States ");
		pw.println(";    and of foreign countries.");
		pw.println(";    This software is furnished under a license agreement and/or a");
		pw.println(";    nondisclosure agreement and may only be used or copied in accordance");
		pw.println(";    with the terms of those agreements.");
		pw.println(";    The mere transfer of this software does not imply any licenses");
		pw.println(";    of trade secrets, proprietary technology, copyrights, patents,");
		pw.println(";    trademarks, maskwork rights, or any other form of intellectual");
		pw.println(";    property whatsoever. Sample Chipworks retains all ownership rights.");
		pw.println();
	}

   /**
    * Prints several percentages of the code size.
    */
   public void printPercentages() throws DisassemblerException
   {
      int totalbytes = 0;
      int totalOrigBytes = 0;

      try
      {
         /* Get total length */
 			int i;
         for (i = 0; i < Classes.size(); i++)
         {
            Disassembler d = (Disassembler) Classes.elementAt(i);
            // Uses the same per-class size as the offset table: 2 plus the info block length plus
            // the modified length.
            totalbytes += 2;
            totalbytes += d.getInfoBlockLength();
            totalbytes += d.getModifiedLength();
            totalOrigBytes += d.getLength();
         }

         NumberFormat nf = NumberFormat.getInstance();

         // Formats a percentage with three decimals and two to three integer digits, so 2.5 prints
         // as 02.500 and 100 still fits.
         nf.setMinimumFractionDigits(3);
         nf.setMaximumFractionDigits(3);
         nf.setMinimumIntegerDigits(2);
         nf.setMaximumIntegerDigits(3);

			NumberFormat nfint = NumberFormat.getInstance();
			nfint.setMinimumFractionDigits(0);
         nfint.setMaximumFractionDigits(0);
         // Pads byte counts to six digits, so 1234 prints as 001234 before any grouping separator
         // that the default locale adds.
         nfint.setMinimumIntegerDigits(6);
         nfint.setMaximumIntegerDigits(6);

         for (i = 0; i < Classes.size(); i++)
         {
            Disassembler d = (Disassembler) Classes.elementAt(i);
				int classbytes = 2;
            classbytes += d.getInfoBlockLength();
            classbytes += d.getModifiedLength();
				int origClassBytes = d.getLength();

			   // Float division keeps fractions. For example, a class of 300 bytes out of 12000
			   // prints as 02.500%.
			   DebugState.out.print(nf.format((float)classbytes / totalbytes * 100.0));
			   DebugState.out.print("%: " + nfint.format(classbytes) + " ");
			   DebugState.out.print(nfint.format(origClassBytes) + " ");
				DebugState.out.println(d.getClassName());
         }

      }
      catch (IOException e)
      {
         DebugState.out.println("Exception in printPercentages() " + e);
      }
   }

   /**
    * Prints counts and byte totals of the unique field and method names
    * and signatures to the debug output.<p>
    * 
    * Hash entries:<br>
    *  field: name-type<br>
    *  method: name-signature<br>
    */
   private void printReflectionStats()
   {
      // Three pairs of tables, one for fields and one for methods: name and signature together,
      // name alone, and signature alone. Each maps a string to how many times it was seen.
      Hashtable fhash = new Hashtable();
      Hashtable mhash = new Hashtable();
      Hashtable fnhash = new Hashtable();
      Hashtable mnhash = new Hashtable();
      Hashtable fshash = new Hashtable();
      Hashtable mshash = new Hashtable();
      int totalmethods = 0;
      int totalfields = 0;

      for (int i = 0; i < Classes.size(); i++)
      {
         Disassembler d = (Disassembler) Classes.elementAt(i);
			if(debugMessages)
	         DebugState.out.println("Reflection count for: " + d.ClassNameString);

         String[][] strarr = d.getFieldStrings();

         for (int j = 0; j < strarr.length; j++)
         {
            // Name and type are joined with no separator, and the joined string is the key.
            String tempstr = strarr[j][0] + strarr[j][1];

            updateHash(fhash, tempstr);
            totalfields++;
         }
         for (int j = 0; j < strarr.length; j++)
         {
            String tempstr = strarr[j][0];

            updateHash(fnhash, tempstr);
         }
         for (int j = 0; j < strarr.length; j++)
         {
            String tempstr = strarr[j][1];

            updateHash(fshash, tempstr);
         }

         strarr = d.getMethodStrings();

         for (int j = 0; j < strarr.length; j++)
         {
            String tempstr = strarr[j][0] + strarr[j][1];

            updateHash(mhash, tempstr);
            totalmethods++;
         }
         for (int j = 0; j < strarr.length; j++)
         {
            String tempstr = strarr[j][0];

            // Only logs a null name. The value is still passed to updateHash.
            if (tempstr == null)
					DebugState.out.println("Method name null: " + tempstr);
            updateHash(mnhash, tempstr);
         }

         for (int j = 0; j < strarr.length; j++)
         {
            String tempstr = strarr[j][1];

            if (tempstr == null)
					DebugState.out.println("Method name null: " + tempstr + " " + strarr[j][0]);
            updateHash(mshash, tempstr);
         }

      }
		DebugState.out.println("Total fields");
      DebugState.out.println(totalfields);
		DebugState.out.println("Unique fields");
      DebugState.out.println(fhash.size());
		DebugState.out.println("Unique fields total bytes");
      // The total is the sum of string lengths in characters, counted once for each unique key
      // however often it occurred.
      DebugState.out.println(this.totalStringLengths(fhash));

		DebugState.out.println("Unique field names");
      DebugState.out.println(fnhash.size());
		DebugState.out.println("Unique field names total bytes");
      DebugState.out.println(this.totalStringLengths(fnhash));

		DebugState.out.println("Unique field sigs");
      DebugState.out.println(fshash.size());
		DebugState.out.println("Unique field sigs total bytes");
      DebugState.out.println(this.totalStringLengths(fshash));

		DebugState.out.println("Total methods");
      DebugState.out.println(totalmethods);
		DebugState.out.println("Unique methods");
      DebugState.out.println(mhash.size());
		DebugState.out.println("Unique methods total bytes");
      DebugState.out.println(this.totalStringLengths(mhash));

		DebugState.out.println("Unique method names");
      DebugState.out.println(mnhash.size());
		DebugState.out.println("Unique method names total bytes");
      DebugState.out.println(this.totalStringLengths(mnhash));

		DebugState.out.println("Unique method sigs");
      DebugState.out.println(mshash.size());
		DebugState.out.println("Unique method sigs total bytes");
      DebugState.out.println(this.totalStringLengths(mshash));
   }

   /**
    * Prints each class's figures from its Disassembler getters, adds them into running totals, and
    * prints the totals after the loop.
    */
   public void printStats()
   {
      int totalchar = 0;
      int totalstring = 0;
      int totalcode = 0;
      int totalmethods = 0;
      int totalclasses = 0;
      int totalstringblock = 0;
      int totalstringblockcount = 0;
      int totalstaticfields = 0;
      int totalinstancefields = 0;
      int total16BitCPOffsets = 0;
      int totalCPEntries = 0;
      int totalCPLength = 0;

      for (int i = 0; i < Classes.size(); i++)
      {
         Disassembler d = (Disassembler) Classes.elementAt(i);
         int temp;

         DebugState.out.println("Stats block for: " + d.ClassNameString);

         DebugState.out.println("String block length: " + d.getStringBlockLength());
         totalstringblock += d.getStringBlockLength();
         temp = d.getStringBlockCount();
         DebugState.out.println("Number of strings kept: " + temp);
         totalstringblockcount += temp;
         DebugState.out.println("Static field count: " + d.getStaticFieldCount());
         totalstaticfields += d.getStaticFieldCount();
         DebugState.out.println("Instance field count: " + d.getInstanceFieldCount());
         totalinstancefields += d.getInstanceFieldCount();
         DebugState.out.println("Number of string characters: " + d.getNumChars());
         totalchar += d.getNumChars();
         DebugState.out.println("Number of strings: " + d.getNumStrings());
         totalstring += d.getNumStrings();
         DebugState.out.println("Code length: " + d.getCodeLength());
         totalcode += d.getCodeLength();
         DebugState.out.println("Number of methods: " + d.getMethodCount());
         totalmethods += d.getMethodCount();
         temp = d.get16BitConstantPoolOffsetCount();

         DebugState.out.println("Number of 16 bit offset bytecodes: " + temp);
         total16BitCPOffsets += temp;
         temp = d.getModifiedConstantPoolCount();
         DebugState.out.println("Constant Pool entry count: " + temp);
         totalCPEntries += temp;
         temp = d.getModifiedConstantPoolLength();
         DebugState.out.println("Constant Pool size: " + temp);
         totalCPLength += temp;
         // Ends equal to Classes.size(), since it is incremented once per element.
         totalclasses++;
      }
      DebugState.out.println("---> Totals for build <---");
      DebugState.out.println("Code length: " + totalcode);
      DebugState.out.println("Number of bytes in String Block: " + totalstringblock);
      DebugState.out.println("Constant pool size: " + totalCPLength);
      DebugState.out.println("Constant pool entries: " + totalCPEntries);
      DebugState.out.println("Number of Strings: " + totalstring);
      DebugState.out.println("Number of characters: " + totalchar);
      DebugState.out.println("Bytecodes with 16 bit CP offsets: " + total16BitCPOffsets);
      DebugState.out.println("Number of Methods: " + totalmethods);
      DebugState.out.println("Number of Static Fields: " + totalstaticfields);
      DebugState.out.println("Number of Instance Fields: " + totalinstancefields);
      DebugState.out.println("Number of Classes: " + totalclasses);
   }

   /**
    * Counts the total number of bytes in Strings in a Hashtable of prefilled
	 * BryanInt's. Useful when a Hashtable is filled with prefilled BryanInt's.	
    * @param h Prefilled Hashtable
    * @return Number of bytes in the names in a prefilled Hashtable of BryanInts
    */
   private int totalStringLengths(Hashtable h)
   {
      // Counts each unique entry once, using the name stored in its count holder. For example,
      // "run" seen 5 times and "()V" seen 2 times give 3 + 3 = 6.
      int totalbytecount = 0;
      Enumeration en = h.elements();

      while (en.hasMoreElements())
      {
         BryanInt bi = (BryanInt) en.nextElement();

         totalbytecount += bi.name.length();
      }
      return totalbytecount;
   }

   /**
    * Updates a hashtable as follows.  If name is not already in the Hashtable h, we need to enter it in.
    * If it is there, we should increment the value.
    * @param h Hashtable to update
    * @param name Search key in the Hashtable, 'key'.
    */
   private void updateHash(Hashtable h, String name)
   {
      // The first sighting stores a holder with count 1. Later sightings increment that same
      // stored object in place, so no second put is needed. For example, two calls with "run"
      // leave a count of 2.
      BryanInt element = (BryanInt) h.get(name);

      if (element == null)
      {
         h.put(name, new BryanInt(name, 1));
      }
      else
      {
         element.value++;
      }
   }

   /**
    * Mutable pair of a key string and its count. It keeps the name so that totalStringLengths can
    * sum lengths from the values alone. As a non-static inner class, each instance also holds a
    * reference to its BuildTINIROM.
    */
   private class BryanInt
   {
      String name;
      int value;

      public BryanInt(String name, int value)
      {
         this.name = name;
         this.value = value;
      }

   }  //BryanInt end
}
