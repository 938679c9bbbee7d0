package com.fenlavan.tiniconvertor;

/**
 * CRC-16 processed LSB first with the reflected polynomial 0xA001. The table and the bit-by-bit
 * methods give the same results.
 */
public class CRC16
{
  // This construct prevents other classes from instantiating CRC16.
  private CRC16()
  {
  }

  /**
   * Null until the first table-based update() builds it.
   */
  static short CRCTable[];

  /**
   * Only the low 8 bits of x are consumed, one bit per iteration.
   */
  static short CRC16TGen(int x, short crc) // Generate CRC-16 on the fly
  {
      int xor;

      for(int n = 0; n < 8; n++)          // Iterate for each bit of input, LSB's
      {
          xor = ((crc ^ x) & 1);          // Low bit of Accumulator XOR Input, put in temporary storage
          crc >>>= 1;                     // Push Accumulator to Right one bit place
          // The compound shift on a short sign-extends it first, so bit 15 would otherwise copy
          // the old top bit.
          crc &= 0x00007FFF;              // Add Zero to left-most position
          if(xor == 1)                    // Check if XOR was positive.  If true,
              crc ^= 0x0000A001;          // XOR Accumulator with XOR Value and put in accumulator
          x >>>= 1;                       // Push input to Right one bit place
      }

      return crc;
  }

  static void GenCRC16Table()
  {
    // Entry i is the CRC of byte i fed into a zero accumulator.
    for(short i=0; i<256; i++)
      CRCTable[i] = CRC16TGen(i, (short)0);
  }

  /**
   * Update data stream with a byte and output the result.<br>
   * Computes the CRC bit by bit, without the lookup table.
   *
   * @param  x    byte to add
   * @param  crc  inital crc
   * @return  new crc
   */
  public static short nonTableUpdate(int x, short crc)
  {
    return CRC16TGen(x, crc);
  }

  /**
   * Update data stream with a byte array and output the result.<br>
   * Computes the CRC bit by bit, without the lookup table.
   *
   * @param  arr  inital byte array
   * @param  offset   inital byte array starting byte
   * @param  length   number of bytes to add
   * @param  crc  inital crc
   * @return  new crc
   */
  public static short nonTableUpdate(byte[] arr, int offset, int length, short crc)
  {
    for (int i = 0; i < length; i++) {
        // The mask keeps x in 0-255. offset + length must stay within arr, and a length of zero or
        // less returns crc unchanged.
        crc = nonTableUpdate(arr[i + offset] & 0xFF, crc);
    }
    return crc;
  }

  /**
   * Update data stream with a byte and output the result.<br>
   * Note: uses a table lookup for speed.
   *
   * @param  x    byte to add
   * @param  crc  inital crc
   * @return  new crc
   */
  public static short update(int x, short crc)
  {
    if(CRCTable == null)
    {
      CRCTable = new short[256];
      GenCRC16Table();
    }
    // One lookup stands for eight bit steps. The mask on crc >>> 8 drops the sign bits a negative
    // short brings in.
    return (short)(CRCTable[((crc) ^ x)&0xFF] ^ ((crc >>> 8)&0xFF));
  }

  /**
   * Update data stream with a byte array and output the result.<br>
   * Note: uses a table lookup for speed.
   *
   * @param  arr  inital byte array
   * @param  offset   inital byte array starting byte
   * @param  length   number of bytes to add
   * @param  crc  inital crc
   * @return  new crc
   */
  public static short update(byte[] arr, int offset, int length, short crc)
  {
    for (int i = 0; i < length; i++) {
        crc = update(arr[i + offset] & 0xFF, crc);
    }
    return crc;
  }
}
