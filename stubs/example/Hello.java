// Example application for the README: TINIConvertor turns these classes, compiled against the
// stand-in API in stubs/api, into one loadable file.
public class Hello
{
   static int greetings;

   public static void main(String[] args)
   {
      Greeter greeter = new Greeter("Hello");
      try
      {
         System.print(greeter.greet("board"));
         greetings++;
      }
      catch (RuntimeException e)
      {
         System.print(e.getMessage());
      }
   }
}
