package com.fenlavan.tiniconvertor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class produces an Intel hex file (or alternately a debug
 * ini file) from a raw binary input file.
 *
 */
public class BinToHex
{
  /**
   * Public and static. The constructor overwrites it when a bank size is given, and main reads it
   * before that, so one value is shared by all instances.
   */
  public static int BANK_SIZE = 0x10000; 
  String inputFileName;
  String outputFileName;
  int startMemAddress;
  int maxMemAddress = 0x0000FFFF;
  boolean hex386 = false;

  public BinToHex(String inFile,
  					 String outFile,
  					 int startMem,
  					 int maxMem,
  					 boolean debug,
  					 boolean hex386,
  					 int bankSize)
  {
    outputFileName = outFile;
    inputFileName = inFile;

    // -1 means the option was not given. startMemAddress then stays 0 and maxMemAddress stays
    // 0xFFFF.
    if (startMem != -1)
    	startMemAddress = startMem;

    if (maxMem != -1)
    	maxMemAddress = maxMem;
    	
    if (bankSize != -1)
    	BANK_SIZE = bankSize;
    
    this.hex386 = hex386;

    // Conversion runs inside the constructor. Errors end the process with System.exit(1) instead
    // of throwing.
    if (!debug)
    {
      // Create Intel Hex Format
      convertInputToIntel();
    }
    else
    {
      // Debug File Format
      convertInputToDebug();
    }
  }



  public void convertInputToDebug()
  {
    FileInputStream inputFile = null;
    FileOutputStream outputFile = null;
    byte dByte;
    int index = 0, roomOnLine = 0, currentMemAddr = startMemAddress, totalAvailable = 0;

    byte newLine = (new String("\n")).getBytes()[0];
    byte comma   = (new String(",")).getBytes()[0];
    byte equal   = (new String("=")).getBytes()[0];
    byte space   = (new String(" ")).getBytes()[0];
    byte zero    = (new String("0")).getBytes()[0];
    byte x       = (new String("x")).getBytes()[0];
    // Each debug line is these six characters, the four-digit address, " = ", then up to 16
    // values, e.g. e x:0x0100 = 0x12,0x34.
    byte header[] = new byte[6];
       header[0]    = (new String("e")).getBytes()[0];
       header[1]    = space;
       header[2]    = x;
       header[3]    = (new String(":")).getBytes()[0];
       header[4]    = zero;
       header[5]    = x;

    System.out.println("");
    System.out.println("Processing file: " + inputFileName + "  Please wait...");
    System.out.println("    Creating " + outputFileName + ".ini" +
             " in debug hex file format.");
    System.out.print("    Status:  0%  ");

    // Open up the file we're converting
    try
    {
      inputFile = new FileInputStream(new File(inputFileName));
      // available() is taken as the bytes left in the file, both for the progress meter and for
      // ending the loop.
      totalAvailable = inputFile.available();
    }
    catch (FileNotFoundException e)
    {
      System.out.println("Error!  Input file: " + inputFileName + " not found.");
      System.exit(1);
    }
    catch (IOException e)
    {
      System.out.println("Error reading input file: " + inputFileName + ".");
      System.exit(1);
    }


    // Create the output file
    try
    {
      outputFile = new FileOutputStream(new File(outputFileName + ".ini"));
    }
    catch (IOException e)
    {
      System.out.println("Error!  Unable to create file: " + outputFileName +
               ".  Aborting...");
      System.exit(1);
    }

    try
    {
      while (inputFile.available() > 0)
      {
        if (roomOnLine == 0)
        {
          // Write out a Debug e <address>
          // = hex data..... hex data
          if (index != 0)
          {
            outputFile.write(newLine);    // new line
          }

          outputFile.write(header);
          // Only the low 16 bits of the address are printed. currentMemAddr itself keeps counting
          // past 0xFFFF.
          outputFile.write(toHex((byte)((currentMemAddr & 0x0000FF00) >> 8)));    // write out high byte of address num
          outputFile.write(toHex((byte)(currentMemAddr & 0xFF)));    // write out low byte of address num
          outputFile.write(space);    // space
          outputFile.write(equal);   // =
          outputFile.write(space);   // space

          // Advanced by a full line as each line starts, so at the end it is the next line's
          // address. For example, 20 bytes from 0 leave 0x20.
          currentMemAddr += 16;
          roomOnLine = 16;
        }
        dByte = (byte)inputFile.read();    // get the data
        index++;    // keep track of number of nums read

        // update % completion meter
        if (index == totalAvailable/4)
          System.out.print("25%  ");
        else if (index == totalAvailable/2)
          System.out.print("50%  ");
        else if (index == 3*(totalAvailable/4))
          System.out.print("75%  ");

        outputFile.write(zero);    // write out the 0
        outputFile.write(x);        // write out the x
        outputFile.write(toHex(dByte));    // write out the byte as two hex digits
        roomOnLine--;
        // A comma separates values only within a line and never follows the file's last byte.
        if ( ((inputFile.available() > 0) && (roomOnLine != 0)) )
          outputFile.write(comma);    // if we have room now, write out a comma
        if (inputFile.available() <= 0)    // if no more input, exit
          break;
      }
      System.out.println("100%");

      // close the files!
      outputFile.close();
      inputFile.close();
    }
    catch (IOException e)
    { System.out.println("IOException reading/writing debug ini file\u002e\u002e\u002e"); System.exit(1); }

    System.out.println("");
    System.out.println("Maximum address written: 0x" + Integer.toHexString(currentMemAddr));
    // currentMemAddr is the next line's address, so the last byte's address is compared.
    if (startMemAddress + index - 1 > maxMemAddress)
    {
      System.out.println("");
      System.out.println("WARNING:  Output hex file exceeds maximum memory space.");
      System.out.println("Maximum address written: 0x" + Integer.toHexString(currentMemAddr));
      System.out.println("Maximum address allowed: 0x" + Integer.toHexString(maxMemAddress));
    }
    System.out.println("");
    System.out.println("");
    System.out.println("Processing complete.");
  }

  public void convertInputToIntel()
  {
    FileInputStream inputFile = null;
    FileOutputStream outputFile = null;
    int checkSum, currentMemAddr = startMemAddress, numBytesOnLine = 0, totalLines = 0, linesWritten = 0;
    // 44 bytes fit the longest record: colon, 2 count, 4 address, 2 type, 32 data and 2 checksum
    // digits, plus a newline.
    byte line[] = new byte[44], tempData[] = new byte[16];

    line[0] = (byte)':';
    // Record type 00, a data record.
    line[7] = (byte)'0';
    line[8] = (byte)'0';

    System.out.println("");
    System.out.println("Processing file: " + inputFileName + "  Please wait...");
    System.out.println("    Creating " + outputFileName + ".hex" +
             " in Intel hex file format.");

    // Open up the file we're converting
    try
    {
      inputFile = new FileInputStream(new File(inputFileName));
      // Rounded up, so 33 bytes give 3 lines. With hex386, lines cut at bank ends can make
      // linesWritten exceed this, so the meter is approximate.
      totalLines = inputFile.available()/16;
      if ( (inputFile.available()%16) != 0)
        totalLines++;
    }
    catch (FileNotFoundException e)
    {
      System.out.println("Error!  Input file: " + inputFileName + " not found.");
      System.exit(1);

    }
    catch (IOException e)
    {
      {
        System.out.println("Error reading input file: " + inputFileName + ".");
        System.exit(1);
      }
    }

    // Create the output file
    try
    {
      outputFile = new FileOutputStream(new File(outputFileName + ".hex"));
    }
    catch (IOException e)
    {
      System.out.println("Error!  Unable to create file: " + outputFileName +
               ".  Aborting...");
      System.exit(1);
    }

    if (hex386)
    	System.out.println("    Using Extended Linear Address Records (Hex386).");

    System.out.print("\n    Status:  0%  ");
    int bankNum=0;
    boolean firstTime = true;
    
    try
    {
      while (inputFile.available() > 0)
      {
      	if (hex386 && (currentMemAddr >= BANK_SIZE || firstTime))
      	{
      		if (firstTime)
      		{
      			firstTime = false;
      			// On the first pass the start address is split into bank and offset. For example,
      			// 0x12345 with BANK_SIZE 0x10000 gives bank 1 and offset 0x2345.
      			bankNum = startMemAddress / BANK_SIZE;
      			currentMemAddr = startMemAddress % BANK_SIZE;
      		}
      		else
      		{
      			currentMemAddr = 0;
      			bankNum++;
      		}
      		
      		// write out an BIN386 start new bank line
      		line[1] = (byte) '0';
      		// This is an extended linear address record: count 02, address 0000, type 04, then the
      		// bank number as four hex digits.
      		line[2] = (byte) '2';
      		line[3] = (byte) '0';
      		line[4] = (byte) '0';
      		line[5] = (byte) '0';
      		line[6] = (byte) '0';
      		line[7] = (byte) '0';
      		line[8] = (byte) '4';
      		System.arraycopy(toHex((byte) ((bankNum & 0x0000FF00) >> 8)), 0, line, 9, 2);
      		System.arraycopy(toHex((byte) (bankNum & 0xFF)), 0, line, 11, 2);
      		// 0x06 is count 0x02 plus type 0x04. The negated sum, cut to a byte, is the checksum,
      		// so bank 1 gives F9 and the record :020000040001F9.
      		checkSum = 0x06 + ((bankNum & 0x0000FF00) >> 8) + (bankNum & 0xFF);
      		checkSum *= -1;
      		System.arraycopy(toHex((byte) checkSum), 0, line, 13, 2);
      		line[15] = 0x0A;
      		
      		// 16 bytes: the 15 record characters and the newline.
      		outputFile.write(line, 0, 16);
      	}
      	
        // write out a hex line
        System.arraycopy(toHex((byte)((currentMemAddr & 0x0000FF00) >> 8)), 0, line, 3, 2);
        // The address field holds only the low 16 bits of currentMemAddr.
        System.arraycopy(toHex((byte)(currentMemAddr & 0xFF)), 0, line, 5, 2);

      	if (hex386)
      	{
      		// We're doing hex386, so only read up to the end of the bank...
      		if ((currentMemAddr + 16) >= BANK_SIZE)
      		{
      			// Shortened so no record crosses the bank end. For example, at 0xFFF8 only 8 bytes
      			// go on this line and the next line starts a new bank.
      			numBytesOnLine = BANK_SIZE - currentMemAddr;
      			if (inputFile.available() < numBytesOnLine)
      				numBytesOnLine = inputFile.available();
      		}
      		else if (inputFile.available() < 16)
      		{
      			numBytesOnLine = inputFile.available();
      		}
      		else
      			numBytesOnLine = 16;
      	}
      	else
      	{
      		// just read in normally
	        if (inputFile.available() < 16)
	          numBytesOnLine = inputFile.available();
	        else
	          numBytesOnLine = 16;
	    }

        System.arraycopy(toHex((byte)numBytesOnLine), 0, line, 1, 2);

        // read the data and stick it in the tempData array
        inputFile.read(tempData, 0, numBytesOnLine);
        checkSum = hexify(tempData, 0, line, 9, numBytesOnLine);

        // Reset for every record, because a bank record rewrites these to type 04.
        line[7] = (byte)'0';                    // pad with 0
        line[8] = (byte)'0';
        // Type 00 adds nothing. hexify sums signed bytes, but the low eight bits match the
        // unsigned sum, so the masked result holds. For example, 03 0030 00 02 33 7A sums to E2,
        // giving checksum 1E.
        checkSum += numBytesOnLine;
        checkSum += (0xFF & ((currentMemAddr & 0x0000FF00) >> 8));
        checkSum += (currentMemAddr & 0xFF);
        checkSum *= -1;    // 2's complement
        System.arraycopy(toHex((byte)(checkSum & 0xFF)), 0, line, 9 + (numBytesOnLine*2), 2);
        // The checksum sits at 9+2n and the newline at 11+2n, so 12+2n bytes are written. Sixteen
        // data bytes use all 44.
        line[11+(numBytesOnLine*2)] = (byte)0x0A;    // Add a NewLine at the end

        // write the line!
        outputFile.write(line, 0, 12 + (numBytesOnLine*2));

        // update % completion meter
        linesWritten++;
        if (linesWritten == totalLines/4)
          System.out.print("25%  ");
        else if (linesWritten == totalLines/2)
          System.out.print("50%  ");
        else if (linesWritten == 3*(totalLines/4))
          System.out.print("75%  ");

        // increase our current memory address
        currentMemAddr += numBytesOnLine;
      }

      System.out.println("100%");

      // Write out the End of File Record
      outputFile.write((byte)':');    // start code
      // Together with the colon this is the end-of-file record :00000001FF, with no newline after
      // it.
      outputFile.write(toHex((byte)0));
      outputFile.write(toHex((byte)0));
      outputFile.write(toHex((byte)0));
      outputFile.write(toHex((byte)1));
      outputFile.write(toHex((byte)0xFF));

      // close the files!
      outputFile.close();
      inputFile.close();
    }
    catch (IOException e)
    { System.out.println("IOException writing Intel hex file\u002e\u002e\u002e"); System.exit(1); }

    // currentMemAddr is one past the last byte, and that is printed; the last byte's address is
    // compared. With hex386 both are offsets within the last bank.
    System.out.println("\nMaximum address written: 0x" + Integer.toHexString(currentMemAddr));
    if (currentMemAddr - 1 > maxMemAddress)
    {
      System.out.println("WARNING:  Output hex file exceeds maximum memory space.");
      System.out.println("Maximum address written: 0x" + Integer.toHexString(currentMemAddr));
      System.out.println("Maximum address allowed: 0x" + Integer.toHexString(maxMemAddress));
    }
    System.out.println("\n\nProcessing complete.");
  }

  /**
  * Convert an array of bytes to their hex digit characters and put them in an array.
  * I.E.  0xFC, 0x42 => "FC42" and we will put 0x46 (F), 0x43 (C), 0x34, (4), and 0x32 (2)
  * into here[outputStart] through here[outputStart + 3].
  * Returns the sum of the converted bytes.
  */
  public int hexify(byte[] hexifyThis, int inputStart, byte[] here, int outputStart, int length)
  {
    byte temp[];
    int sum = 0;

    // here needs room for 2*length characters starting at outputStart.
    for (int i = 0; i < length; i++)    // for each nubber we need to write out as a hex
    {
      // Bytes are summed as signed values. The caller keeps only the low 8 bits, which match those
      // of an unsigned sum.
      sum += hexifyThis[i];
      temp = toHex(hexifyThis[i]);
      here[i * 2 + outputStart] = temp[0];
      here[i * 2 + outputStart + 1] = temp[1];
    }
    return(sum);
  }

  /**
  * <P>Parses the command line options and runs the conversion.
  * <P><P>
  */
  public static void main(String[] args)
  {
    String inputFile = "", outputFile = "";
    int startMem = -1, maxMem = -1, bankSize = -1, startBank = -1;
    boolean debug = false, hex386 = false;
    
    // get all input parameters!
    try
    {
      // A missing value after an option indexes past args. The catch below then shows usage and
      // exits.
      for (int i = 0; i < args.length; i++)
      {
          if (args[i].equalsIgnoreCase("-input"))    // get the input file name
          {
            i++;
            inputFile = args[i];
          }
          else if (args[i].equalsIgnoreCase("-output"))    // get the output file name
          {
            i++;
            outputFile = args[i];
            String temp = outputFile;
            temp = temp.toUpperCase();
            // Strips the first .HEX or .INI in any case, and everything after it, because the
            // converters append .hex or .ini. For example, rom.HEX becomes rom.
            if (temp.indexOf(".HEX") != -1)
              outputFile = outputFile.substring(0, temp.indexOf(".HEX"));
            else if (temp.indexOf(".INI") != -1)
              outputFile = outputFile.substring(0, temp.indexOf(".INI"));
          }
          else if (args[i].equalsIgnoreCase("-debug"))    // debug hex format
            debug = true;
          else if (args[i].equalsIgnoreCase("-start"))   // starting point in memory
          {
            i++;
            String temp = args[i];
            temp = temp.toUpperCase();

            // temp is upper-cased, so only X matters. Text after the first X is parsed as hex,
            // e.g. 0x8000 gives 32768. Otherwise the value is read as decimal.
            if ((temp.indexOf("x") == -1) && (temp.indexOf("X") == -1))
              startMem = Integer.parseInt(temp, 10);    /* no x, so not hex!  pull! */
            else
            {
              temp = temp.substring(temp.indexOf("X") + 1);
              startMem = Integer.parseInt(temp, 16);
            }
          }
          else if (args[i].equalsIgnoreCase("-startBank"))
          {
            i++;
            String temp = args[i];
            temp = temp.toUpperCase();

            if ((temp.indexOf("x") == -1) && (temp.indexOf("X") == -1))
              startBank = Integer.parseInt(temp, 10);    /* no x, so not hex!  pull! */
            else
            {
              temp = temp.substring(temp.indexOf("X") + 1);
              startBank = Integer.parseInt(temp, 16);
            }
          }
          else if (args[i].equalsIgnoreCase("-max"))    // find max address option
          {
            i++;
            String temp = args[i];
            temp = temp.toUpperCase();

            if ((temp.indexOf("x") == -1) && (temp.indexOf("X") == -1))
              maxMem = Integer.parseInt(temp, 10);    /* no x, so not hex!  pull! */
            else
            {
              temp = temp.substring(temp.indexOf("X") + 1);
              maxMem = Integer.parseInt(temp, 16);
            }
          }
          else if (args[i].equalsIgnoreCase("-bankSize"))
          {
            i++;
            String temp = args[i];
            temp = temp.toUpperCase();
            
            if (( temp.indexOf("x") == -1 ) && (temp.indexOf("X") == -1))
              bankSize = Integer.parseInt(temp, 10);    /* no x, so not hex!  pull! */
            else
            {
              temp = temp.substring(temp.indexOf("X") + 1);
              bankSize = Integer.parseInt(temp, 16);
            }
          }          
          else if (args[i].equalsIgnoreCase("-hex386"))
          {
          	hex386 = true;
          }
          else
          {
            // error
            System.out.println("Unknown option: " + args[i]);
            showSyntax();
          }
        }
    }catch (ArrayIndexOutOfBoundsException e){ showSyntax(); }

    if ((outputFile.equals("")) || (inputFile.equals("")))
    {
      System.out.println("You MUST provide both input and output filenames.");
      showSyntax();
    }

	// startBank overrides -start. Without -bankSize, BANK_SIZE still holds its initial 0x10000
	// here, so bank 2 gives 0x20000.
	if (startBank != -1)
	{
		if (bankSize == -1)
			startMem = startBank * BANK_SIZE;
		else
			startMem = startBank * bankSize;
	}
	
	// OK, call the engine that does conversion
    new BinToHex(inputFile, outputFile, startMem, maxMem, debug, hex386, bankSize);
  }	

 /**
  * <P>Show usage of this program and exit.
  * <P><P>
  */
  static void showSyntax()
  {
    System.out.println("\nBinToHex             Version 2.0");
    System.out.println("\nSample Devices Incorporated");
    System.out.println("-==============================-");
    System.out.println("\nUsage:  java BinToHex <-options>");
    System.out.println("where options include:");
    System.out.println("-input  <filename>    Specifies the input bin file to convert.");
    System.out.println("-output <filename>    Specifies the name of the output file to produce.");
    System.out.println("-start  <hex address> Specifies where the output data should start in memory.");
    System.out.println("                          The default is 0x0000.");
    System.out.println("-startBank <Bank Num> Specifies to start writing in this bank.");
    System.out.println("                          This OVERRIDES the -start option if given.");
    System.out.println("-max    <hex address> Specifies the upper limit in memory.");
    System.out.println("                          The default is 0xFFFF.");
    System.out.println("-debug  <hex address> Specifies the output file produced should be");
    System.out.println("                          in Debug instead of Intel Hex format.");
    System.out.println("-Hex386               Specifies the output hex file should contain");
    System.out.println("                          Extended Linear Address Records (Hex386).");
    System.out.println("-bankSize             Specifies the size of each bank.");
    System.out.println("                          The default is 0x10000.");
    System.out.println("");
    // Always exits with status 1, so no caller continues past it.
    System.exit(1);
  }

 /**
  * <P>toHex converts one byte to a new two-byte array holding its two hex digit characters.
  * <P>Ex.  if x = 0xFF, ret[0] = 0x46, ret[1] = 0x46.
  * <P>(In other words, "F" gets put in twice.)
  * <P>toHex is used extensively for Intel hex formats.
  * <P><P>
  */
  public byte[] toHex(byte x)
  {
    byte ret[] = new byte[2];
    ret[0] = (byte)'0';
    // Masking with 0xFF stops sign extension, which would give eight digits for negative bytes. A
    // one-digit result is right-aligned after the preset '0', so 0x05 gives 05.
    String temp = (Integer.toHexString(x & 0xFF)).toUpperCase();
    System.arraycopy(temp.getBytes(), 0, ret, 2 - temp.length(), temp.length());
    return(ret);
  }

}
