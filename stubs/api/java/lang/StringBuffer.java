// Stand-in for the board's API: java.lang.StringBuffer, input for BuildTINIROM and TINIConvertor.
// The compiler turns string concatenation into these calls.
package java.lang;

public final class StringBuffer
{
   char[] value = new char[0];

   public StringBuffer()
   {
   }

   public StringBuffer(String str)
   {
      append(str);
   }

   public StringBuffer append(String str)
   {
      if (str == null)
         str = "null";
      char[] longer = new char[value.length + str.length()];
      for (int i = 0; i < value.length; i++)
         longer[i] = value[i];
      for (int i = 0; i < str.length(); i++)
         longer[value.length + i] = str.charAt(i);
      value = longer;
      return this;
   }

   public String toString()
   {
      return new String(value);
   }
}
