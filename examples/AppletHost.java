// Example host of Venus.PowerNETApplet: does the part of a browser's Java plug-in (no registry serves one).
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

import javax.swing.JFrame;

import Venus.PowerNETApplet;

/**
 * Gives the applet a stub whose code base is this machine, puts it in a frame, then calls init()
 * and start(). The applet looks up the manager's RMI service at the code base's host
 * (registry port 1099), which the manager binds when jupsmon.ini has [Network] WEB=1.
 */
public class AppletHost {

    public static void main(String[] args) throws Exception {
        final URL codeBase = new URL("http://localhost/");
        PowerNETApplet applet = new PowerNETApplet();
        // Stands in for the browser: every parameter reads as null, there is no applet context,
        // and resize requests are ignored.
        applet.setStub(new AppletStub() {
            public boolean isActive() {
                return true;
            }

            public URL getDocumentBase() {
                return codeBase;
            }

            public URL getCodeBase() {
                return codeBase;
            }

            public String getParameter(String name) {
                return null;
            }

            public AppletContext getAppletContext() {
                return null;
            }

            public void appletResize(int width, int height) {
            }
        });
        JFrame frame = new JFrame("Applet");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.add(applet);
        // init() runs once the applet is in the frame, and start() only after the frame is shown,
        // which is the order a browser keeps.
        applet.init();
        frame.setSize(800, 632);
        frame.setVisible(true);
        applet.start();
    }
}
