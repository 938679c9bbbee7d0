package com.fenlavan.tiniconvertor;

/**
 * Seals a saved database file: a CRC16 over the bytes of its lines, starting from 0.
 */
public class DBHash
{
   short crc = 0;

   public void hashByte(byte b)
   {
      crc = CRC16.update(b & 0xFF, crc);
   }

   /**
    * Lower-case hex digits without padding, so "0" for an empty file.
    */
   public String getHash()
   {
      return Integer.toHexString(crc & 0xFFFF);
   }
}
