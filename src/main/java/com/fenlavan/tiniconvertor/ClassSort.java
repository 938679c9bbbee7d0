/*
 * Orders the classes of a build. sort puts file paths in string order, then moves a path
 * containing java/lang/System to the end. SortStaticDependencies walks disassembled classes in
 * order, keeping a hashtable of names already resolved, optionally seeded from the API database.
 * When a class references an unresolved name, it is swapped with the next later class whose
 * references all resolve, and their tags in the database are exchanged too.
 */
package com.fenlavan.tiniconvertor;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ClassSort
{
  public static void SortStaticDependencies(Vector Classes, JiBDB apiDB, boolean precacheAPI) throws JiBDBException
  {
    // Start with a hash table and a vector of input classes

    Hashtable resolvedNames = new Hashtable();

    if (DebugState.debugOn) DebugState.out.println("Sorting static dependencies");

    try
    {
      // Stick names into the hash table of all the classes in the API
      if (precacheAPI)
      {
        if (DebugState.debugOn) DebugState.out.println("Precaching API classes");
        Enumeration apiDBClasses = apiDB.getAllClassObjects();

        while (apiDBClasses.hasMoreElements())
        {
          String nametoadd = ((DBClassItem)apiDBClasses.nextElement()).getName();
          // API classes whose tag has bit 0x8000 set are not pre-resolved and must be met in the
          // input list instead.
          if ((apiDB.classTag(nametoadd) & 0x8000) == 0)
          {
            if (DebugState.debugOn) DebugState.out.println("Adding API name: " + nametoadd + " to hashtable");
            resolvedNames.put(nametoadd, nametoadd + "MYKEY");
          }
        }
      }

      // For each input class, run through list and see if classes it depends on are prior
      for (int i=0; i < Classes.size(); i++)
      {
        Disassembler currentClass = (Disassembler)Classes.elementAt(i);
        // checkReferences is given the names resolved so far; false means some referenced class is
        // not yet among them.
        if (!currentClass.checkReferences(resolvedNames))
        {
          // some referenced class has not been resolved yet
          if (i==0)
          {
            // The first class has no earlier slot to move to, so only an error is printed and the
            // loop goes on, adding it to the resolved names anyway.
            DebugState.out.println("ERROR: Class " + currentClass.ClassNameString + " in main() has dependencies on class initializers elsewhere in build.");
          }
          else
          {
            // Swap this class with the next later class whose references are resolved.
            int j = i+1;
            if (j >= Classes.size())
            {
              // The last class has no later class to exchange with.
              DebugState.out.println("ERROR: Class " + currentClass.ClassNameString + " has dependencies on class initializers outside the build.");
              // Returning stops the sort: later classes keep their current order and no exception
              // reaches the caller.
              return;
            }
            Disassembler swapClass = (Disassembler)Classes.elementAt(j);
            while(!swapClass.checkReferences(resolvedNames))
            {
              j++;
              if (j >= Classes.size())
              {
                DebugState.out.println("ERROR: Possible class circularity involving: " + currentClass.ClassNameString + " and " + swapClass.ClassNameString);
                return;
              }
              swapClass = (Disassembler)Classes.elementAt(j);
            }
            // The database tags of the two classes are exchanged together with their positions in
            // the vector.
            apiDB.swapClassTag(currentClass.ClassNameString, swapClass.ClassNameString);
            // Because j is greater than i, replacing slot i does not shift slot j. Example with
            // [A,B,C,D], i=1, j=3: the first two steps give [A,D,C,D], and the last two give
            // [A,D,C,B].
            Classes.removeElementAt(i);
            Classes.insertElementAt(swapClass, i);
            Classes.removeElementAt(j);
            Classes.insertElementAt(currentClass, j);
            if (DebugState.debugOn) DebugState.out.println("Dependency found, Class " + currentClass.ClassNameString + " reordered, exchanged with " + swapClass.ClassNameString);
            if (DebugState.debugOn) DebugState.out.println("Class OK " + i + ": " + swapClass.ClassNameString);
          }
        }
        else
        {
          if (DebugState.debugOn) DebugState.out.println("Class OK " + i + ": " + currentClass.ClassNameString);
        }
        // After a swap the class now at i is the one marked resolved; the displaced class is
        // checked again when the loop reaches j.
        String addedName = ((Disassembler)Classes.elementAt(i)).ClassNameString;
        resolvedNames.put(addedName, addedName + "MYKEY");
      }
    }
    catch (JiBDBException e)
    {
      // Any database error is rethrown with a prefix naming the sort.
      throw new JiBDBException("Exception while sorting dependencies " + e);
    }
  }

  public static void sort(String[] items)
  {
    DebugState.out.println("Sorting classes");

    // Exchange sort: each item i is compared with every later item and swapped when larger, so
    // after each pass the smallest remaining path sits at i.
    for (int i = 0; i < items.length - 1; i++)
        for (int j = i; j < items.length; j++)
            if (items[i].compareTo(items[j]) > 0) {
                String temp = items[j];
                items[j] = items[i];
                items[i] = temp;
            }
    // force java/lang/System to go last
    String sep = File.separator;
    // File.separator is used because the items are full file paths on this platform.
    DebugState.out.println("Looking for java" + sep + "lang" + sep + "System");
    // Each match is swapped into the last slot, so the path that was there moves to the match's
    // position and the list is no longer in strict string order around it.
    for (int i = items.length - 1; i >= 0; i--)
    {
      if (items[i].indexOf("java" + sep + "lang" + sep + "System") != -1)
      {
        DebugState.out.println("Found java/lang/System");
        String temp = items[items.length - 1];
        items[items.length - 1] = items[i];
        items[i] = temp;
      }
    }
  }
}
