// Stand-in for the board's API: java.lang.Thread, input for BuildTINIROM and TINIConvertor.
// start is native, as the board's runtime schedules threads; run is the method it calls.
package java.lang;

public class Thread implements Runnable
{
   Runnable target;

   public Thread()
   {
   }

   public Thread(Runnable target)
   {
      this.target = target;
   }

   public native void start();

   public void run()
   {
      if (target != null)
         target.run();
   }
}
