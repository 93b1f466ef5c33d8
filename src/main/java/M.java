/*
 * Runs the MIDlet lifecycle around a single Camera. The first start creates it, shows it and runs
 * it on its own thread; later starts show it again and resume it. Pause hides it, and destroy
 * tears it down through Camera.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet {
    public static M midlet;
    public static Camera camera;
    public static   Thread gameThread;
    public M(){
      // startApp and exit read this static field, so it must be set here.
      M.midlet = this; 
      
    }
    public final void startApp() {
      //first start
      if( camera == null){
        camera = new Camera(Display.getDisplay(midlet));
        Display.getDisplay(midlet).setCurrent(camera);
        gameThread = new Thread(camera);
        gameThread.start();
      }else { //wake application up
        Display.getDisplay(midlet).setCurrent(camera);
        camera.showNotify();
        Camera.resume();
      }
    }

    public final void pauseApp() {
      if(camera != null){
        camera.hideNotify();
      }
      notifyPaused();
    }

    
    public final void destroyApp(boolean unconditional)    {
      if(camera != null){
        Camera.destroy();
      }
    }

    public static final void exit(){
      // Any exception is ignored, and if destroyApp throws, notifyDestroyed is never reached.
      try {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
      } catch (Exception ex) { }
    }
}
