package com.fenlavan.tiniconvertor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;

/**
 * Shared by the tests: compiles sources to class files of version 45.3 with ecj, against the
 * stand-in API in stubs/api, and runs a program in a child JVM.
 */
public class TestSupport
{
   static File api;

   /** A new empty directory under target/test-work. */
   public static File dir(String name)
   {
      File dir = new File("target/test-work/" + name);
      deleteAll(dir);
      dir.mkdirs();
      return dir;
   }

   /** The stand-in API classes, compiled once per run. */
   public static synchronized File api()
   {
      if (api == null)
         api = compileApi(dir("api"));
      return api;
   }

   /** Compiles the stand-in API into out. */
   public static File compileApi(File out)
   {
      List<String> args = new ArrayList<String>();
      collect(new File("stubs/api"), args);
      ecj(out, out, args);
      // Not a class file: the builders must pass over it.
      write(new File(out, "java/.classpath"), "<classpath/>".getBytes());
      return out;
   }

   /**
    * Compiles the given sources, each a whole compilation unit, into out against the classes in
    * bootclasspath. Options such as "-g" may come first.
    */
   public static File compile(File out, File bootclasspath, String... sources)
   {
      File srcdir = new File(out.getPath() + "-src");
      List<String> args = new ArrayList<String>();
      for (String source : sources)
      {
         if (source.startsWith("-"))
         {
            args.add(source);
            continue;
         }
         Matcher m = Pattern.compile("(?:class|interface)\\s+(\\w+)\\s*[{ei]").matcher(source);
         m.find();
         File file = new File(srcdir, m.group(1) + ".java");
         write(file, source.getBytes());
         args.add(file.getPath());
      }
      ecj(out, bootclasspath, args);
      return out;
   }

   static void ecj(File out, File bootclasspath, List<String> sources)
   {
      out.mkdirs();
      List<String> args = new ArrayList<String>();
      String[] options = {"-1.3", "-target", "1.1", "-nowarn", "-bootclasspath",
         bootclasspath.getPath(), "-d", out.getPath()};
      for (String option : options)
         args.add(option);
      args.addAll(sources);
      StringWriter errors = new StringWriter();
      if (!BatchCompiler.compile(args.toArray(new String[0]), new PrintWriter(errors),
            new PrintWriter(errors), null))
         throw new IllegalStateException("ecj failed: " + errors);
   }

   /** Runs mainClass with args in a child JVM in dir and returns its exit code and output. */
   public static String[] run(File dir, String mainClass, String... args) throws Exception
   {
      List<String> command = new ArrayList<String>();
      command.add(System.getProperty("java.home") + "/bin/java");
      command.add("-cp");
      command.add(new File(JiBDB.class.getProtectionDomain().getCodeSource().getLocation().toURI())
         .getPath());
      command.add(mainClass);
      for (String arg : args)
         command.add(arg);
      Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
      String output = new String(readAll(process.getInputStream()));
      return new String[] {String.valueOf(process.waitFor()), output};
   }

   public static byte[] readAll(InputStream in) throws IOException
   {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      for (int n; (n = in.read(buf)) > 0; )
         baos.write(buf, 0, n);
      in.close();
      return baos.toByteArray();
   }

   public static void write(File file, byte[] bytes)
   {
      file.getParentFile().mkdirs();
      try
      {
         FileOutputStream fos = new FileOutputStream(file);
         fos.write(bytes);
         fos.close();
      }
      catch (IOException e)
      {
         throw new IllegalStateException(e);
      }
   }

   static void collect(File dir, List<String> files)
   {
      for (File file : dir.listFiles())
      {
         if (file.isDirectory())
            collect(file, files);
         else if (file.getName().endsWith(".java"))
            files.add(file.getPath());
      }
   }

   static void deleteAll(File file)
   {
      File[] children = file.listFiles();
      if (children != null)
         for (File child : children)
            deleteAll(child);
      file.delete();
   }
}
