package com.fenlavan.tiniconvertor;

/**
 * Command line option parser in the manner of the C getopt. Each letter in optstring is an
 * option; a letter followed by ':' takes an argument, either attached ("-fdir") or the next word
 * ("-f dir"). Flags may be grouped ("-vl"). Parsing stops at the end, at "--" or at the first word
 * that is not an option.
 */
public class GetOpt
{
   String[] args;
   String optstring;
   /** Index of the word being parsed. */
   int optind = 0;
   /** Position of the next option letter within that word; 0 means start a new word. */
   int charind = 0;
   String optarg;

   public GetOpt(String[] args, String optstring)
   {
      this.args = args;
      this.optstring = optstring;
   }

   /**
    * @return the next option letter, '?' for an unknown letter or a missing argument, or -1 when
    * there are no more options
    */
   public int getopt()
   {
      optarg = null;
      if (charind == 0)
      {
         if (optind >= args.length || !args[optind].startsWith("-") || args[optind].length() < 2)
            return -1;
         if (args[optind].equals("--"))
         {
            optind++;
            return -1;
         }
         charind = 1;
      }

      String word = args[optind];
      char c = word.charAt(charind++);
      boolean lastInWord = charind >= word.length();
      int spec = optstring.indexOf(c);

      if (spec < 0 || c == ':')
      {
         DebugState.out.println("Unknown option: -" + c);
         nextWord(lastInWord);
         return '?';
      }
      if (spec + 1 < optstring.length() && optstring.charAt(spec + 1) == ':')
      {
         if (!lastInWord)
         {
            optarg = word.substring(charind);
         }
         else if (optind + 1 < args.length)
         {
            optarg = args[++optind];
         }
         else
         {
            DebugState.out.println("Option -" + c + " requires an argument");
            nextWord(true);
            return '?';
         }
         nextWord(true);
         return c;
      }
      nextWord(lastInWord);
      return c;
   }

   /**
    * @return the argument of the option getopt returned last, or null for a flag
    */
   public String optArgGet()
   {
      return optarg;
   }

   private void nextWord(boolean done)
   {
      if (done)
      {
         optind++;
         charind = 0;
      }
   }
}
