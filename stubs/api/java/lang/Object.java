// Stand-in for the board's API: java.lang.Object, input for BuildTINIROM and TINIConvertor.
// hashCode is native, as the board's runtime provides it.
package java.lang;

public class Object
{
   public Object()
   {
   }

   public native int hashCode();

   public boolean equals(Object obj)
   {
      return this == obj;
   }

   public String toString()
   {
      return "Object";
   }
}
