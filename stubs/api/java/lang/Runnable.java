// Stand-in for the board's API: java.lang.Runnable, input for BuildTINIROM and TINIConvertor.
package java.lang;

public interface Runnable
{
   public void run();
}
