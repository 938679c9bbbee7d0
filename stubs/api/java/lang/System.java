// Stand-in for the board's API: java.lang.System, input for BuildTINIROM and TINIConvertor.
// print is native, as the board's runtime writes to its console.
package java.lang;

public final class System
{
   private System()
   {
   }

   public static native void print(String s);
}
