package com.fenlavan.tiniconvertor;

import java.io.PrintStream;

/**
 * Output and debug switch shared by the whole convertor. Every message goes to out, which is
 * System.out until a program sets it.
 */
public class DebugState
{
   public static PrintStream out = System.out;

   public static boolean debugOn = false;
}
