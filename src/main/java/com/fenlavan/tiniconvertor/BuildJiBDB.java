/*
 * Builds a JiBDB database from every .class file under a directory tree and saves it to an output
 * file. go creates the database with the given version and finds file paths by walking the
 * directory tree. It sorts the paths with ClassSort.sort, then disassembles each file in that
 * order and adds its class to the database. Each Disassembler is kept in a vector that getClasses
 * returns. main takes the directory, output file and version from the command line.
 */
package com.fenlavan.tiniconvertor;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Vector;

public class BuildJiBDB
{

  JiBDB newDB;
  /**
   * Stays null until go creates it, so getClasses returns null before go runs and AddFile relies
   * on go having created it.
   */
  Vector classDisassemObjects;

  public boolean debugMessages = false;

  void AddFile(String filename, JiBDB newDB) throws JiBDBException
  {
    try
    {
      FileInputStream fis = new FileInputStream(filename);
      DataInputStream dis = new DataInputStream(fis);
      System.out.println("Adding file: " + filename);
      Disassembler d = new Disassembler(dis);

      // The Disassembler is recorded before disassemble runs, so a file that then fails to
      // disassemble is still in the vector.
      classDisassemObjects.addElement(d);

      d.disassemble();
      d.setFileName(filename);
      fis.close();

      try
      {
        d.AddClassToDB(newDB, null ,false);
      }
      catch (JiBDBException e)
      {
        System.out.println("Could not Add class " + d.ClassNameString + " JiBDB Error: " + e);
        throw e;
      }

    }
    catch(IOException e)
    {
      System.out.println("Could not open: " + filename);
      System.out.println(e);
      // The IOException becomes a JiBDBException that keeps only its message, so callers of go see
      // the database exception type.
      throw new JiBDBException(e.getMessage());
    }
    catch (DisassemblerException e)
    {
      System.out.println("Could not Add class " + filename + " Disassembler Error: " + e);
      throw e;
    }
  }

  /**
   * Appends to the given vector and returns it. Only names ending in ".class" are taken.
   */
  private Vector Recurse(String directory, Vector filenames)
  {
    File topdir = new File(directory);
    String[] curdir = topdir.list();
    String curpath = topdir.getAbsolutePath() + File.separatorChar;

    for (int i = 0; i < curdir.length; i++)
    {
      File curfile = new File(curpath + curdir[i]);

      if (curfile.isDirectory())
      {
        System.out.println("directory: " + curfile.getAbsolutePath());
        // Subdirectories are walked as they are met, giving depth-first order; go sorts the result
        // afterwards anyway.
        Recurse(curpath + curdir[i], filenames);
      }
      else if (curdir[i].endsWith(".class"))
      {
        filenames.addElement(curpath + curdir[i]);
        System.out.println(curpath + curdir[i]);
      }
    }
    return filenames;
  }

  public Vector getClasses()
  {
    return classDisassemObjects;
  }

  public void go(String directory, String outfile, String version) throws JiBDBException
  {
    File topdir = new File(directory);

    newDB = new JiBDB();
    newDB.debugMessages = this.debugMessages;
    newDB.SetVersion(version);

    /**
     ** Find all the class files we were given
     **/
    Vector filenamevect = new Vector();

    if(!topdir.isDirectory())
    {
      System.out.println(directory + " is not a directory.");
    }
    else
    {
      // If the path is not a directory, the vector stays empty and an empty database is still
      // built and saved.
      filenamevect = Recurse(directory, filenamevect);
    }

    String[] filenames = new String[filenamevect.size()];
    filenamevect.copyInto(filenames);

    /**
     ** Sort the class files alphabetically
     **/
    ClassSort.sort(filenames);

    for (int i=0; i< filenames.length; i++)
    {
      System.out.println(filenames[i]);
    }

    classDisassemObjects = new Vector();

    /**
     ** Add files to JiBDB Database
     **/

    for (int i=0; i< filenames.length; i++)
    {
      // The first failing file throws out of go, so SaveDB is never reached and no output file is
      // written.
      AddFile(filenames[i], newDB);
    }

    /**
     ** Save JiBDB Database
     **/
    newDB.SaveDB(outfile);
  }

  public static void main(String[] args)
  {

    if (args.length != 3)
    {
      System.out.println ("USAGE: BuildJiBDB <directory> <outfile> <version>");
      // Exits with status 0 even on wrong usage.
      System.exit(0);
    }

    try
    {
      BuildJiBDB builder = new BuildJiBDB();
      builder.go(args[0], args[1], args[2]);
    }
    catch(Exception e)
    {
      System.out.println("BuildJiBDB Unhandled exception: " + e);
      e.printStackTrace();
    }
    System.exit(0);
  }
}
