// Stand-in for the board's API: java.lang.Throwable, input for BuildTINIROM and TINIConvertor.
package java.lang;

public class Throwable
{
   String message;

   public Throwable()
   {
   }

   public Throwable(String message)
   {
      this.message = message;
   }

   public String getMessage()
   {
      return message;
   }
}
