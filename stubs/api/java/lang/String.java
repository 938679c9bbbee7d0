// Stand-in for the board's API: java.lang.String, input for BuildTINIROM and TINIConvertor.
package java.lang;

public final class String
{
   char[] value;

   public String(char[] chars)
   {
      value = chars;
   }

   public int length()
   {
      return value.length;
   }

   public char charAt(int index)
   {
      return value[index];
   }

   public String toString()
   {
      return this;
   }

   public static String valueOf(Object obj)
   {
      return obj == null ? "null" : obj.toString();
   }
}
