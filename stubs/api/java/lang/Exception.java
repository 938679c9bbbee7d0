// Stand-in for the board's API: java.lang.Exception, input for BuildTINIROM and TINIConvertor.
package java.lang;

public class Exception extends Throwable
{
   public Exception()
   {
   }

   public Exception(String message)
   {
      super(message);
   }
}
