package com.fenlavan.tiniconvertor;

/**
 * Thrown when a class file can not be read or converted. It is unchecked, so it passes through
 * methods that do not declare it.
 */
public class DisassemblerException extends RuntimeException
{
   public DisassemblerException(String reason)
   {
      super(reason);
   }
}
