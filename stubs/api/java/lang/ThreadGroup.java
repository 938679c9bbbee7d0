// Stand-in for the board's API: java.lang.ThreadGroup, input for BuildTINIROM and TINIConvertor.
// The board's runtime calls uncaughtException when a thread ends with an exception.
package java.lang;

public class ThreadGroup
{
   public void uncaughtException(Thread t, Throwable e)
   {
      System.print("Uncaught exception");
   }
}
