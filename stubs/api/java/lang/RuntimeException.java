// Stand-in for the board's API: java.lang.RuntimeException, input for BuildTINIROM and TINIConvertor.
package java.lang;

public class RuntimeException extends Exception
{
   public RuntimeException()
   {
   }

   public RuntimeException(String message)
   {
      super(message);
   }
}
