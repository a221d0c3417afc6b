/*
 * MIDlet entry point: the first start builds one Angles controller and every start resumes it,
 * pauses go to it, and destroy calls saveRpay and saveRagnarok, then releases resources and shuts
 * down AppLifecycle.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    static Angles controller = null;
    static MIDlet midlet = null;

    public MainMidlet() {
        midlet = this;
    }

    public void destroyApp(boolean unconditional) {
        // If the app is destroyed before any start, controller is still null, so nothing is saved
        // or released.
        if (controller != null) {
            Angles.saveRpay();
            Angles.saveRagnarok();
            Angles.releaseResources(true);
            AppLifecycle.shutdown();
        }
    }

    public void pauseApp() {
        // Relies on startApp having already created controller.
        controller.pause();
    }

    public void startApp() {
        if (controller == null) {
            controller = new Angles(this, Display.getDisplay(this));
            controller.initialize();
        }
        controller.resume();
    }
}
