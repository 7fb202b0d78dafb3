package mo.series40;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TopGun extends MIDlet {
    private TopGunCanvas canvas;
    private boolean firstStart = true;

    public TopGun() {
        canvas = new TopGunCanvas(this);
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        // startApp runs again on every resume after pauseApp, so start runs once and later calls
        // take processReload instead.
        if (firstStart) {
            firstStart = false;
            canvas.start();
        } else {
            canvas.processReload();
        }
    }

    public void pauseApp() {
        canvas.queueReload();
    }

    public void destroyApp(boolean unconditional) {
    }
}
