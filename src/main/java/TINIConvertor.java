/*
 * Builds a TINI application image from Java class files. Inputs (single class files, zip or jar
 * archives, and directories searched recursively) are each disassembled into a Disassembler and
 * registered in the API database loaded from a .jibdb file. The classes are then sorted by static
 * dependencies, and the class whose main is to run is located. WriteJiBlet then takes the class
 * image from getJiBletImage and wraps it in tagged records with a CRC and header, optionally split
 * into flash segments. The Classes vector and mainClassIndex are filled by doBuild and
 * FindApplication and read by the writers, so those writers depend on doBuild having run its
 * earlier steps.
 */
import com.fenlavan.tiniconvertor.CRC16;
import com.fenlavan.tiniconvertor.ClassSort;
import com.fenlavan.tiniconvertor.CodeAttribute;
import com.fenlavan.tiniconvertor.DebugState;
import com.fenlavan.tiniconvertor.Disassembler;
import com.fenlavan.tiniconvertor.DisassemblerException;
import com.fenlavan.tiniconvertor.GetOpt;
import com.fenlavan.tiniconvertor.JiBDB;
import com.fenlavan.tiniconvertor.JiBDBException;
import com.fenlavan.tiniconvertor.JiBDebugDB;
import com.fenlavan.tiniconvertor.TINIConvertorException;
import com.fenlavan.tiniconvertor.UserNativeMethodTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TINIConvertor
{
	static final String TINIConvertorVersion = "0.73 for TINI";
	static final String TINIConvertorDate = "January 24, 2001";
	static final String TINIConvertorCopyright = "Copyright (C) 1996 - 2001 Northwind Components.";

	/**
	 * Passed to changeTag right after the API database loads, so the tag base is switched before
	 * any input class is added to it.
	 */
	static final int APPLICATION_STARTTAG = 0x00008000;

	/**
	 * One Disassembler per input class that was successfully added to the API database, in input
	 * order until ClassSort reorders it; the class image is written in this vector's final order.
	 */
	private Vector Classes;
	/**
	 * Index into Classes of the class whose main is run; only meaningful after FindApplication has
	 * succeeded on the sorted vector.
	 */
	private int mainClassIndex;
	private String mainStartClass;
	public boolean printDisassembly;
	public boolean DebugMessages;
	public boolean InfoMessages;

	/**
	 * Each record in the output is a tag byte, then a 4-byte length written low byte first, then
	 * that many data bytes; TAG_STOP closes a sequence of records.
	 */
	private static final int TAG_TOPLEVELBLOCK = 1;
	private static final int TAG_CRC16 = 2;
	private static final int TAG_BUILDTIME = 3;
	private static final int TAG_BUILDVERSION = 4;
	private static final int TAG_APIVERSION = 5;
	private static final int TAG_MAINOFFSET = 6;
	private static final int TAG_CLASSBLOB = 7;
	private static final int TAG_USERNATIVEMETHODS = 8;
	private static final int TAG_NATIVELIBRARY = 9;
	private static final int TAG_NATIVELIBRARYFILENAME = 10;
	private static final int TAG_NATIVELIBRARYIMAGE = 11;
	private static final int TAG_MAINCLASSTAG = 12;

	private static final int TAG_STOP = 0xFF;

	// Default offset from start of memory to set start of code image.
	private static final int DEFAULT_TARGET_OFFSET = 0x0070100;

	/**
	 * The extension test ignores case: a ".JAR" or ".ZIP" file is read as an archive.
	 */
	private void AddFile(String filename, JiBDB apiDB, JiBDebugDB debugDB,
		UserNativeMethodTable unmt) throws Exception
	{
		// check if the filename is a .zip or .jar file
		if (filename.toLowerCase().endsWith(".zip") ||
			filename.toLowerCase().endsWith(".jar"))
		{
			// Any other extension is treated as a single class file.
			AddZipFile(filename, apiDB, debugDB, unmt);
		}
		else
		{
			FileInputStream fis = null;
			try
			{
				fis = new FileInputStream(filename);
				DataInputStream dis = new DataInputStream(fis);
				if(InfoMessages)
				{
					   DebugState.out.println("Adding file: " + filename);
				}
				// AddFileFromStream closes the data stream, which also closes fis; the finally
				// block closes it again on both success and failure.
				AddFileFromStream(dis, filename, apiDB, debugDB, unmt);
			}
			catch (IOException e)
			{
				DebugState.out.println("Could not open: " + filename);
				DebugState.out.println(e);
				throw new TINIConvertorException("Could not open: " + filename);
			}
			finally
			{
				if (fis != null)
					fis.close();
			}
		}
	}

	// Add a file from a Stream
	private void AddFileFromStream(DataInputStream dis, String filename,
		JiBDB apiDB, JiBDebugDB debugDB, UserNativeMethodTable unmt) throws
		Exception
	{
		try
		{
			// The class is parsed fully and then registered in the API database; it is appended to
			// Classes only if that registration does not throw.
			Disassembler d = new Disassembler(dis);
			d.setFileName(filename);

			d.debugMessages = DebugMessages;
			d.disassemble();
			dis.close();

			try
			{
				d.AddClassToDB(apiDB, unmt, true);
				Classes.addElement(d);
			}
			catch (JiBDBException e)
			{
				// A database error is logged and rethrown with the class name, so one bad class
				// aborts the whole build.
				DebugState.out.println("Could not Add class " +
					d.ClassNameString + " JiBDB Error: " + e);
				throw new JiBDBException("Could not Add class " +
					d.ClassNameString + " JiBDB Error: " + e);
			}
		}
		catch (IOException e)
		{
			DebugState.out.println("Could not open: " + filename);
			DebugState.out.println(e);
			throw new TINIConvertorException("Could not open: " + filename);
		}
	}

	// Add class files from .zip or .jar file
	private void AddZipFile(String filename, JiBDB apiDB,
		JiBDebugDB debugDB, UserNativeMethodTable unmt) throws Exception
	{
		// A single 256-byte buffer is reused to copy every entry of the archive.
		byte[] buf = new byte[256];

		if(InfoMessages)
		{
			DebugState.out.println("Adding Zip file: " + filename);
		}
		// open the zip file
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(filename);
			ZipInputStream zis = new ZipInputStream(fis);

			ZipEntry zentry = zis.getNextEntry();
			String entryname;

			// getNextEntry positions the stream at the next entry's data and returns null after
			// the last one, which ends the loop.
			while ( zentry != null)
			{
				if ( !zentry.isDirectory() )
				{
					entryname = zentry.getName();
					if (entryname.endsWith(".class"))
					{
						if(InfoMessages)
						{
	   						DebugState.out.println("Adding Zip entry: " +
								entryname);
	   					}

						// read the entry into a ByteArrayInputStream
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						int retval;
						// ZipInputStream.read returns -1 at the end of the current entry, not the
						// end of the archive, so this loop copies exactly one entry.
						while ((retval = zis.read(buf)) != -1)
						{
							baos.write(buf, 0, retval);
						}
						// The entry is copied into memory because AddFileFromStream closes the
						// stream it is given; passing the zip stream directly would close the
						// archive before the remaining entries were read.
						ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());

						// create the Disassembler from the byte array
						DataInputStream dis = new DataInputStream(bais);
						AddFileFromStream(dis, entryname, apiDB, debugDB, unmt);
					}
					else
					{
						// Directory entries are skipped silently, while other non-class entries
						// are logged and skipped.
						DebugState.out.println("Skipping non-class file: " + entryname);
					}
				}
				// continue with next zip file entry
				zis.closeEntry();
				zentry = zis.getNextEntry();
			}
		}
		catch (IOException e)
		{
			DebugState.out.println("Could not open zip Stream file: " + filename);
			DebugState.out.println(e);
			throw new TINIConvertorException("Could not open: " + filename);
		}
		finally
		{
			if (fis != null)
				fis.close();
		}
	}

	/**
	 * Picks the first application class in Classes order whose name matches, or the first
	 * application of any name when name is null, and records its index in mainClassIndex.
	 */
	private boolean FindApplication(String name, JiBDB appDB)
	{
		int i;
		Disassembler app;

		// Convert '.' to '/' in main class name
		if (name != null)
		{
			// Class names in the disassembler use slashes, so a dotted name is converted first;
			// for example "com.x.Main" becomes "com/x/Main".
			name = name.replace('.','/');
		}
		// Iterate through all classes
		// searching until we find main()
		for (i = 0; i < Classes.size(); i++)
		{
			app = (Disassembler) Classes.elementAt(i);

			if (app.isApplication())
			{
				if ( (name == null) || (app.ClassNameString.equals(name)) )
				{
					mainClassIndex = i;
					DebugState.out.println("Set mainClassIndex to: " + i);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Depth-first: files from subdirectories are appended before the files of the directory
	 * itself. Only names ending with ".class" are collected.
	 */
	private Vector Recurse(String directory, Vector filenames) throws
		Exception
	{
		int i;
		File topdir = new File(directory);
		String[] curdir = topdir.list();

		// The absolute path plus separator is used as a prefix, so every collected name is
		// absolute.
		String curpath = topdir.getAbsolutePath() + File.separatorChar;

		// if any of the files in the directory are directories, recurse to them
		for (i = 0; i < curdir.length; i++)
		{
			File curfile = new File(curpath + curdir[i]);
			if (curfile.isDirectory())
			{
				DebugState.out.println("directory: " +
					curfile.getAbsolutePath());
				// Subdirectory results are appended before this directory's own class files.
				filenames = Recurse(curpath + curdir[i], filenames);
			}
		}

		// add the files in this directory
		for (i = 0; i < curdir.length; i++)
		{
			if (curdir[i].endsWith(".class"))
			{
				filenames.addElement(curpath + curdir[i]);
			}
		}

		return filenames;
	}

	/**
	 * Lays out the top-level block as follows: native library records, API version, main offset,
	 * main class tag, the optional user native method table, the class blob, and a stop tag.
	 */
	private void WriteJiBlet(String outfile, JiBDB apiDB, UserNativeMethodTable unmt, Vector nativeInputFiles,
		boolean useFlashFormat, int targetOffset) throws Exception
	{
		// capture the class images in a byte array
		byte[] classarr = getJiBletImage(apiDB, unmt);

		// Capture the file in a byte array, which will be stored in the ToplevelBLock with tag TAG_CLASSBLOB
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		// Write native files if necessary
		if( nativeInputFiles.size() != 0 )
		{
			// Native library records, when present, come before every other record in the
			// top-level block.
			baos.write(buildNativeLibraryBlocks(nativeInputFiles));
		}

		// Write API version number
		baos.write(TAG_APIVERSION);
		// Length bytes 2, 0, 0, 0 declare a 2-byte payload, which is the version bytes taken from
		// the API database.
		baos.write(2);
		baos.write(0);
		baos.write(0);
		baos.write(0);
		baos.write(apiDB.GetVersionBytes());

		// Compute and write Application main entry point Offset
		if(InfoMessages)
		{
			DebugState.out.println("Writing Application Entry point");
		}
		baos.write(TAG_MAINOFFSET);
		baos.write(4);
		baos.write(0);
		baos.write(0);
		baos.write(0);
		// mainOffset is written low byte first; write(int) keeps only the low 8 bits, so each
		// shift selects one byte. For example, 0x00012345 becomes 45 23 01 00.
		Disassembler d = (Disassembler) Classes.elementAt(mainClassIndex);
		int mainOffset = d.getMainOffset();
		DebugState.out.println("Main offset for class with main: " + mainOffset);
		DebugState.out.println("class num: " + mainClassIndex);

		baos.write(mainOffset);
		baos.write(mainOffset >>> 8);
		baos.write(mainOffset >>> 16);
		baos.write(mainOffset >>> 24);

		// Compute and write Application main class tag
        baos.write(TAG_MAINCLASSTAG);
        baos.write(2);
        baos.write(0);
        baos.write(0);
        baos.write(0);
        // The main class's tag from the API database is stored as 16 bits, low byte first,
        // matching the 2-byte length above.
        int mainClassTag = apiDB.classTag(((Disassembler) Classes.elementAt(mainClassIndex)).getClassName());
        DebugState.out.println("main class index: " + mainClassIndex);
        DebugState.out.println("main class tag: " + Integer.toHexString(mainClassTag));
        baos.write(mainClassTag);
        baos.write(mainClassTag >>> 8);

		// write user native method table, if any
		byte[] temparr = unmt.toByteArray();
		// The user native method record is omitted entirely when the table serializes to no bytes.
		if (temparr.length > 0)
		{
			DebugState.out.println("Writing user native method table. Size = " + temparr.length);

			int totalsize = temparr.length;
			baos.write(TAG_USERNATIVEMETHODS);
			baos.write(totalsize);
			baos.write(totalsize >>> 8);
			baos.write(totalsize >>> 16);
			baos.write(totalsize >>> 24);
			baos.write(temparr);
		}

		// Write file blob tag and data
		baos.write(TAG_CLASSBLOB);
		// Class blob length is written as four bytes, low byte first, like every other record
		// length.
		baos.write(classarr.length);
		baos.write(classarr.length >>> 8);
		baos.write(classarr.length >>> 16);
		baos.write(classarr.length >>> 24);
		baos.write(classarr);

		// Write the Stop tag
		baos.write(TAG_STOP);

		//Compute and add the CRC16
		byte[] block = baos.toByteArray();

		// The CRC covers the top-level block's contents, including its stop tag, but not the
		// header, the tag byte or the length bytes written around it.
		short myCRC = 0;
		myCRC = CRC16.update(block, 0, block.length, myCRC);

		// Insert them into the output
		baos = new ByteArrayOutputStream();
		// The final file is "TINI" and two zero bytes, followed by the top-level record, then a
		// 2-byte CRC record, then a closing stop tag.
		baos.write('T');
		baos.write('I');
		baos.write('N');
		baos.write('I');
		baos.write(0);
		baos.write(0);
		baos.write(TAG_TOPLEVELBLOCK);
		baos.write(block.length);
		baos.write(block.length >>> 8);
		baos.write(block.length >>> 16);
		baos.write(block.length >>> 24);
		baos.write(block);
		baos.write(TAG_CRC16);
		baos.write(2);
		baos.write(0);
		baos.write(0);
		baos.write(0);
		baos.write(myCRC);
		baos.write(myCRC >>> 8);
		baos.write(TAG_STOP);
		block = baos.toByteArray();

		// Convert the file to flash format if requested.
		if(useFlashFormat)
		{
			// Flash conversion wraps the complete file, header and CRC included, so the TINI
			// layout stays intact inside the segments.
			block = convertTINIToFlash(block, targetOffset);
		}

		// Write the finished file to disk
		try
		{
			File jibfile = new File(outfile);
			FileOutputStream fos = new FileOutputStream(jibfile);
			fos.write(block);
			fos.close();
		}
		catch (IOException e)
		{
			DebugState.out.println(e);
			e.printStackTrace();
			throw new TINIConvertorException("Fatal I/O Error in WriteJiBlet()");
		}
	}

	/**
	 * Builds one TAG_NATIVELIBRARY record per readable file, concatenated in the order given;
	 * missing or unreadable files are skipped, with a message only when InfoMessages is set.
	 */
	private byte[] buildNativeLibraryBlocks(Vector nativeInputFiles) throws Exception
	{
		// read in the list of files
		String[] filenames = new String[nativeInputFiles.size()];
		nativeInputFiles.copyInto(filenames);

		// check the list of files to see if they really exist, if not, skip them
		ByteArrayOutputStream totalImage = new ByteArrayOutputStream();
		for (int i = 0; i < filenames.length; i++)
		{
			File f = new File(filenames[i]);
			if (f.exists())
			{
				// we have the file, read in the contents
				ByteArrayOutputStream libraryImage = new ByteArrayOutputStream();
				try
				{
					FileInputStream fis = new FileInputStream(f);
					byte[] copyArray = new byte[1024];
					int retVal;
					// read returns -1 at end of file; a zero-byte read keeps the loop going.
					while ((retVal = fis.read(copyArray)) >= 0)
					{
						libraryImage.write(copyArray, 0, retVal);
					}
					fis.close();
				}
				catch (IOException e)
				{
					// null marks a failed read so the file is skipped below rather than aborting
					// the build.
					libraryImage = null;
				}

				if (libraryImage == null)
				{
					if (InfoMessages) {
						DebugState.out.println("Could not read native library, skipping: "+filenames[i]);
					}
				}
				else
				{
					// adjust the filename
					String newfilename = filenames[i];
					// Only the part after the last platform separator is stored; for example,
					// "lib/x.tlib" on a '/' system is stored as "x.tlib".
					int lastSlash = newfilename.lastIndexOf(File.separatorChar);
					if (lastSlash >= 0)
					{
						lastSlash++; // move starting point up one
						newfilename = newfilename.substring(lastSlash, newfilename.length()); // truncate
					}
					// getBytes uses the platform's default character set.
					byte[] onefilename = newfilename.getBytes();

					if (InfoMessages) {
						DebugState.out.println("Writing native library: "+newfilename);
					}

					// write out the native library
					ByteArrayOutputStream thisImage = new ByteArrayOutputStream();
					// Each library record nests a filename record, an image record and a stop tag;
					// the outer record's length counts that whole nested sequence.
					thisImage.write(TAG_NATIVELIBRARYFILENAME);
					thisImage.write(onefilename.length);
					thisImage.write(onefilename.length >>> 8);
					thisImage.write(onefilename.length >>> 16);
					thisImage.write(onefilename.length >>> 24);
					thisImage.write(onefilename);
					thisImage.write(TAG_NATIVELIBRARYIMAGE);
					thisImage.write(libraryImage.size());
					thisImage.write(libraryImage.size() >>> 8);
					thisImage.write(libraryImage.size() >>> 16);
					thisImage.write(libraryImage.size() >>> 24);
					thisImage.write(libraryImage.toByteArray());
					thisImage.write(TAG_STOP);

					byte[] barr = thisImage.toByteArray();
					totalImage.write(TAG_NATIVELIBRARY);
					totalImage.write(barr.length);
					totalImage.write(barr.length >>> 8);
					totalImage.write(barr.length >>> 16);
					totalImage.write(barr.length >>> 24);
					totalImage.write(barr);
				}
			}
			else
			{
				if (InfoMessages)
				{
					DebugState.out.println("Native library not found, skipping: "+filenames[i]);
				}
			}
		}

		return totalImage.toByteArray();
	}

	/**
	 * <P>Embedded system bootstrap loaders have a pre-defined file format that has segment
	 * headers built in. This method converts the input data into a format that
	 * such bootstraps will accept, avoiding the necessity of having a third party
	 * run a conversion program.
	 *
	 */
	private byte[] convertTINIToFlash(byte[] inarr, int address) throws Exception
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		DebugState.out.println("Converting to flash format. (" + inarr.length + " bytes)");

		try
		{
			// Each segment is a 3-byte load address (low byte first), a 2-byte count of data bytes
			// minus one, the data itself, and a 2-byte CRC of that data.
			int offset = 0;
			int bytestogo = inarr.length;
			int lastaddress = address;
			int bytesnow;
			short crc;
			while (bytestogo > 0)
			{
				// Going past this address only prints a warning, and the segment is still written.
				if (offset + address > 0x7FFFF)
				{
					DebugState.out.println("**************************************************************************************");
					DebugState.out.println("**************************************************************************************");
					DebugState.out.println("Warning, address exceeds normal TINI flash memory boundaries! (0x" +
						Integer.toHexString(address + offset) + ")");
					DebugState.out.println("**************************************************************************************");
					DebugState.out.println("**************************************************************************************");
				}
				// The load address is the target address plus how far into the input this segment
				// starts.
				bos.write(offset + address);
				bos.write((offset + address) >>> 8);
				bos.write((offset + address) >>> 16);

				// check if the next block will cross a 64k segment boundary
				if (bytestogo > (0x10000 - (lastaddress & 0xffff)))
				{
					// if so, write as much as we can before the 64K boundary
					bytesnow = 0x10000 - (lastaddress & 0xffff);
				}
				else
				{
					bytesnow = bytestogo;
				}

				// write the number of bytes to come, then the CRC for the data
				bos.write(bytesnow-1);
				bos.write((bytesnow-1) >>> 8);
				// Each segment's CRC starts from zero and covers only that segment's data bytes.
				crc = 0;
				crc = CRC16.update(inarr, offset, bytesnow, crc);
				bos.write(inarr, offset, bytesnow);
				bos.write(crc);
				bos.write(crc >>> 8);

				if (InfoMessages)
				{
					DebugState.out.print("Segment start address: " +
						Integer.toHexString(offset + address));
					DebugState.out.print(", length: " + bytesnow);
					DebugState.out.println(", CRC: " +
						Integer.toHexString(crc & 0x0000ffff));
				}

				bytestogo -= bytesnow;
				offset += bytesnow;
				// lastaddress advances alongside offset, so it always equals address + offset and
				// feeds the boundary check for the next segment.
				lastaddress += bytesnow;
			}
			bos.close();
			if(InfoMessages)
			{
				DebugState.out.println("Flash file size: " + bos.size());
			}
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			DebugState.out.println(e);
			e.printStackTrace();
			throw new TINIConvertorException("Fatal I/O Error in convertTINIToFlash()");
		}
	}

	/**
	 * Builds from a single path with the default target address, no native libraries, and no debug
	 * or updated database output.
	 */
	public void doBuild(String directory, String outfile, String apiDBFile, boolean useFlashFormat)
			throws Exception
	{

		DebugState.out.println("No debug files will be written.");
		Vector nativefilenames = new Vector();
		Vector vfilenames = new Vector();
		vfilenames.addElement(directory);

		doBuild(vfilenames, outfile, apiDBFile, null, null, nativefilenames, useFlashFormat, DEFAULT_TARGET_OFFSET);
	}

	public void doBuild(String directory, String outfile, String apiDBFile, boolean useFlashFormat, int targetOffset)
			throws Exception
	{

		DebugState.out.println("No debug files will be written.");
		Vector nativefilenames = new Vector();
		Vector vfilenames = new Vector();
		vfilenames.addElement(directory);

		doBuild(vfilenames, outfile, apiDBFile, null, null, nativefilenames, useFlashFormat, targetOffset);
	}

	/**
	 * Sends all messages to System.out.
	 */
	public void doBuild(Vector filenames, String outfile, String apiDBFile,
		String newjibDBFile, String debugDBFile, Vector nativeInputFiles,
		boolean useFlashFormat, int targetOffset)
		throws Exception
	{

		doBuild(filenames, outfile, apiDBFile, newjibDBFile, debugDBFile, nativeInputFiles, useFlashFormat, targetOffset,
				System.out);
	}

	public void doBuild(Vector filenames, String outfile, String apiDBFile,
		String newjibDBFile, String debugDBFile, Vector nativeInputFiles,
		boolean useFlashFormat, int targetOffset, PrintStream outstream)
		throws Exception
	{
		int i;

		// DebugState.out is static and shared, so this stream also receives output from the other
		// classes used in the build.
		DebugState.out = outstream;
		// Classes is reset on every build, so one convertor can run several builds.
		Classes = new Vector();

		JiBDB apiDB = new JiBDB();
		JiBDebugDB debugDB = new JiBDebugDB();
		UserNativeMethodTable unmt = new UserNativeMethodTable();

		// A null output database name never equals the input name, so it passes this check.
		if(apiDBFile.equals(newjibDBFile))
		{
			DebugState.out.println("Input .jibdb file and output .jibdb file have the same name!");
			throw new TINIConvertorException("Input .jibdb file and output .jibdb file have the same name!");
		}
		// Open jibDB, load it, and switch Tags
		apiDB.LoadDB(apiDBFile);
		apiDB.changeTag(APPLICATION_STARTTAG);

		// Replace all directories with their children
		i = 0;
		// A directory is removed and its class files are appended at the end. i is not advanced
		// because the next element shifts into slot i. For example, ["a.class","d","b.class"]
		// becomes ["a.class","b.class", files of d...].
		while (i < filenames.size())
		{
			String directory = (String) filenames.elementAt(i);
			File topdir = new File(directory);
			if (topdir.isDirectory())
			{
				DebugState.out.println("Recursing directory: " +
					topdir.toString());
				filenames.removeElementAt(i);
				filenames = Recurse(directory, filenames);
			}
			else
			{
				i++;
			}
		}

		for (i = 0; i < filenames.size(); i++)
		{
			AddFile((String) filenames.elementAt(i), apiDB, debugDB, unmt);
		}

		// Sort Final Classes
		ClassSort.SortStaticDependencies(Classes, apiDB, true);

		// Find class with main() method
		if (FindApplication(mainStartClass, apiDB))
		{
			// The debug and updated databases are saved only when a main class was found, and
			// before the image is written.
			if (debugDBFile != null)
			{
				debugDB.SetVersion(apiDB.GetVersion());
				for (i = 0; i < Classes.size(); i++)
				{
					((Disassembler) Classes.elementAt(i)).AddClassToDebugDB(debugDB, apiDB);
				}
				debugDB.SaveDB(debugDBFile);
			}
			if (newjibDBFile != null)
			{
				apiDB.SaveDB(newjibDBFile);
			}

			WriteJiBlet(outfile, apiDB, unmt, nativeInputFiles, useFlashFormat, targetOffset);
			if(InfoMessages)
			{
				DebugState.out.println("Finished with build.");
			}
			return;
		}

		// No application was found: the error message names the requested class if one was set.
		if (mainStartClass == null)
		{
			DebugState.out.println("No Application with main() found.");
			throw new TINIConvertorException("Error: No Application with main() found.");
		}
		else
		{
			DebugState.out.println("No Application " + mainStartClass + " with main() found.");
			throw new TINIConvertorException("Error: No Application "
				+ mainStartClass + " with main() found.");
		}
	}

	/**
	 * Array form of the path-list build, with the default target address and no native libraries.
	 */
	public void doBuild(String[] filenames, String outfile, String apiDBFile, boolean useFlashFormat)
			throws Exception
	{
		DebugState.out.println("No debug files will be written.");
		Vector nativefilenames = new Vector();
		Vector vfilenames = new Vector();
		for (int i=0; i<filenames.length; i++)
		{
			vfilenames.addElement(filenames[i]);
		}
		doBuild(vfilenames, outfile, apiDBFile, null, null, nativefilenames, useFlashFormat, DEFAULT_TARGET_OFFSET);
	}

	public void doBuild(String[] filenames, String outfile, String apiDBFile, boolean useFlashFormat, int targetOffset)
			throws Exception
	{
		DebugState.out.println("No debug files will be written.");
		Vector nativefilenames = new Vector();
		Vector vfilenames = new Vector();
		for (int i=0; i<filenames.length; i++)
		{
			vfilenames.addElement(filenames[i]);
		}
		doBuild(vfilenames, outfile, apiDBFile, null, null, nativefilenames, useFlashFormat, targetOffset);
	}

	/**
	 * Every class's modifications are applied before any offset is computed. The image then holds
	 * a 2-byte class count, a 3-byte offset per class, and each class as written by writeNewClass.
	 */
	public byte[] getJiBletImage(JiBDB apiDB, UserNativeMethodTable unmt) throws TINIConvertorException, JiBDBException, DisassemblerException
	{
		int i;

		int currentoffset = 0;

		ByteArrayOutputStream baos;

		try
		{
			baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			if (DebugMessages)
			{
				PrintWriter pw =
					new PrintWriter(DebugState.out, true);
				apiDB.DumpDB(pw);
				CodeAttribute.showModifiedByteCodes();
			}

			// Do modifications
			for (i = 0; i < Classes.size(); i++)
			{
				Disassembler d = (Disassembler) Classes.elementAt(i);

				if (DebugMessages && printDisassembly)
					d.output();

				// doAllModifications runs on every class before the offset table below reads any
				// class lengths.
				d.doAllModifications(apiDB);

				if (DebugMessages)
					d.printStats();

				if (DebugMessages)
					d.printMethodDispatchTable();

				if (DebugMessages)
					d.printInterfaceTable();

				if (DebugMessages)
					d.printInterfaceArray();

				if (DebugMessages)
					d.printStringBlock();
			}

			if(InfoMessages)
			{
				DebugState.out.print("Using ROM API Version: ");
				DebugState.out.println(apiDB.GetVersion());
			}

			// Begin image creation
			if(InfoMessages)
			{
				DebugState.out.println("Writing Class Offsets");
			}
			// Write # of Classes in Class array
			dos.writeShort(Classes.size());

			// Write 3 byte big-endian offsets of classes
			for (i = 0; i < Classes.size(); i++)
			{
				// Offsets are 3 bytes, high byte first, and count from the first class after the
				// table. For example, class sizes of 2+100+40 and 2+60+20 give offsets 0 and 142.
				dos.write((currentoffset >> 16) & 0xff);
				dos.write((currentoffset >> 8) & 0xff);
				dos.write((currentoffset & 0xff));
				// Increment 2 bytes for leading 16 bit ID header
				currentoffset += 2;

				Disassembler d = (Disassembler) Classes.elementAt(i);
				// Increment length of Modified ByteCodes
				currentoffset += d.getModifiedLength();
				// Increment the length of the Info Block
				currentoffset += d.getInfoBlockLength();
			}

			for (i = 0; i < Classes.size(); i++)
			{
				Disassembler d = (Disassembler) Classes.elementAt(i);

				if (i == mainClassIndex && InfoMessages)
				{
					DebugState.out.println("Writing Application: " +
						d.getClassName());
				}

				if(InfoMessages)
				{
					DebugState.out.println("Writing: " + d.getClassName());
				}

				d.writeNewClass(dos, apiDB, unmt);
			}
		}
		catch (IOException e)
		{
			DebugState.out.println(e);
			e.printStackTrace();
			throw new TINIConvertorException("Error: IOException caught!");
		}

		// baos is always assigned here, because any IOException above has already been rethrown.
		byte[] classarr = baos.toByteArray();

		if(InfoMessages)
		{
			DebugState.out.println("Total Application length: " + classarr.length);
		}

		return classarr;
	}

	public String getMainStartClass()
	{
		return mainStartClass;
	}

	public static void main(String args[]) throws Exception
	{
		main(args, System.out);
	}

	/**
	 * Parses the command line, prints the settings chosen, and checks that input, output and
	 * database are given before running a build.
	 */
	public static void main(String args[], PrintStream outstream) throws Exception
	{
		DebugState.out = outstream;
		int opt;
		String outputfile = null;
		String jibdbfile = null;
		String jibdebugdbfile = null;
		String newjibdbfile = null;
		boolean useFlashFormat = false;
		int targetOffset = DEFAULT_TARGET_OFFSET;

		Vector inputfiles = new Vector();
		Vector nativeInputFiles = new Vector();

		DebugState.out.println("TINIConvertor + ZIP");
		DebugState.out.println("Version " + TINIConvertor.TINIConvertorVersion);
		DebugState.out.println("built on or around " + TINIConvertor.TINIConvertorDate);
		DebugState.out.println(Disassembler.Version + ", " + Disassembler.Date);
		DebugState.out.println("JiBDB 0.60 for TINI, November 10, 2000");
		DebugState.out.println(TINIConvertor.TINIConvertorCopyright);


		try
		{
			TINIConvertor convertor = new TINIConvertor();
			convertor.InfoMessages = true;

			// Letters followed by ':' take an argument; -v and -l are flags.
			GetOpt myopts = new GetOpt(args, "f:o:d:vm:lt:n:");

			while ( (opt = myopts.getopt()) != -1)
			{
				switch(opt)
				{
					case 'v':
						convertor.DebugMessages = true;
						// Verbose mode also turns on the disassembly listing and the shared debug
						// flag.
						convertor.printDisassembly = true; // Should be an option.
						DebugState.debugOn = true;
						break;
					case 'm':
						convertor.setMainStartClass(myopts.optArgGet());
						break;
					case 'l':  // use flash file format
						useFlashFormat = true;
						break;
					case 'f':
						if(myopts.optArgGet() != null)
						{
							inputfiles.addElement(myopts.optArgGet());
						}
						else
						{
							System.out.println("Null filename ignored");
						}
						break;
					case 'n':
						if(myopts.optArgGet() != null)
						{
							nativeInputFiles.addElement(myopts.optArgGet());
						}
						else
						{
							System.out.println("Null filename ignored");
						}
						break;
					case 't':  // target address
						String tempstr = myopts.optArgGet();
						try
						{
							// Integer.decode accepts decimal, "0x" or "#" hex, and leading-zero
							// octal. An invalid value leaves the default or an earlier -t value in
							// place.
							targetOffset = Integer.decode(tempstr).intValue();
						}
						catch (NumberFormatException e)
						{
							DebugState.out.println("Target address " + tempstr + " invalid.");
						}
						break;
					case 'o':
						outputfile = myopts.optArgGet();
						break;
					case 'd':
						jibdbfile = myopts.optArgGet();
						break;
				}
			}
			if (convertor.getMainStartClass() == null)
			{
				DebugState.out.println("MainStartClass: First available.");
			}
			else
			{
				DebugState.out.println("MainStartClass: " +
					convertor.getMainStartClass());
			}
			DebugState.out.println("Target address: 0x" +
				Integer.toHexString(targetOffset));
			if (nativeInputFiles.size() != 0)
			{
				DebugState.out.println("Native binaries to add:");
				for (int i=0; i<nativeInputFiles.size(); i++)
				{
					DebugState.out.println(nativeInputFiles.elementAt(i));
				}
			}

			// -f, -o and -d are required; without them the usage text is printed and the build is
			// not run.
			if ((inputfiles.size() == 0) || (outputfile == null)
				|| (jibdbfile == null) )
			{
				DebugState.out.println("USAGE: TINIConvertor " +
					"-f <classfile/ZIPfile/directory> -o <outfile>" +
					" -d <JiBDB>");
				DebugState.out.println("Other options");
				DebugState.out.println("-v (verbose output)");
				DebugState.out.println("-m <class containing the " +
					"static void main() to execute>");
				DebugState.out.println("-n <native file>");
				DebugState.out.println("-l (use flash file format)");
				DebugState.out.println("-t <target address> (starting" +
					" address, defaults to 0x" +
					Integer.toHexString(DEFAULT_TARGET_OFFSET) + ")");
				throw new TINIConvertorException(
					"See usage for TINIConvertor for " +
					"command line options");
			}

			// newjibdbfile and jibdebugdbfile stay null on this path, so a command-line build
			// saves neither database.
			convertor.doBuild(inputfiles, outputfile, jibdbfile, newjibdbfile, jibdebugdbfile, nativeInputFiles,
				useFlashFormat, targetOffset, outstream);
		}
		catch (Exception e)
		{
			// The exception is logged with its stack trace and then rethrown to the caller.
			DebugState.out.println("Uncaught exception: " + e);
			e.printStackTrace();
			throw e;
		}
	}

	public void setDebugMessages(boolean mode)
	{
		DebugMessages = mode;
	}

	public void setInfoMessages(boolean mode)
	{
		InfoMessages = mode;
	}

	public void setMainStartClass(String name)
	{
		// A dotted or slashed class name is accepted, since FindApplication converts dots; null
		// selects the first application found.
		mainStartClass = name;
	}
}
