package com.fenlavan.tiniconvertor;

//TINIConvertorException gets generated whenever something goes wrong with
//TINIConvertor.

public class TINIConvertorException extends Exception
{
   String reason;
   
   public TINIConvertorException()
   {
      reason = new String("Unknown BuildJiBlet Exception.");
   }
   
   public TINIConvertorException(String str)
   {
      reason = new String(str);
   }
   
   /**
    * Returns only the reason text, without the exception class name.
    */
   public String toString()
   {
      return new String(reason);
   }
}
