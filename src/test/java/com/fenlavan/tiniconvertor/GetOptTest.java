/*
 * Checks the getopt-style parser, where a colon after a letter in the option string marks an
 * option that takes an argument.
 */
package com.fenlavan.tiniconvertor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The option parser both programs start with.
 */
public class GetOptTest
{
   @Test
   public void readsFlagsAndArgumentsUntilTheOptionsEnd()
   {
      GetOpt opts = new GetOpt(new String[] {"-vl", "-fone", "-f", "two", "-x", "-o"}, "f:o:vl");
      assertEquals('v', opts.getopt());
      assertNull(opts.optArgGet());
      assertEquals('l', opts.getopt());
      assertEquals('f', opts.getopt());
      assertEquals("one", opts.optArgGet());
      assertEquals("one", opts.optArgGet());
      assertEquals('f', opts.getopt());
      assertEquals("two", opts.optArgGet());
      // -x is not in the option string and -o has no argument left after it, so each yields '?'.
      assertEquals('?', opts.getopt());
      assertEquals('?', opts.getopt());
      assertEquals(-1, opts.getopt());

      // Parsing stops at "--" or at the first word without a dash, so later options are never
      // read.
      opts = new GetOpt(new String[] {"-v", "--", "-l"}, "vl");
      assertEquals('v', opts.getopt());
      assertEquals(-1, opts.getopt());
      assertEquals(-1, new GetOpt(new String[] {"file", "-v"}, "v").getopt());
   }
}
