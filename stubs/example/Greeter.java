// Example application for the README: the second class of the example.
public class Greeter
{
   String word;

   public Greeter(String word)
   {
      this.word = word;
   }

   public String greet(String who)
   {
      return word + ", " + who;
   }
}
