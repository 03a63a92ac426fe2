// Stand-in for org.jdesktop.jdic.desktop.Desktop (JDIC): opens the mail client through java.awt.Desktop.
package org.jdesktop.jdic.desktop;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Desktop services.
 */
public class Desktop {

    /**
     * Opens a new mail in the user's mail client with the recipients, subject and body of the
     * message. A mailto URI carries no files, so the attachments are named in the body with
     * their full paths for the user to attach.
     */
    public static void mail(Message msg) throws IOException, URISyntaxException {
        StringBuilder body = new StringBuilder(msg.body);
        for (String file : msg.attachments) {
            body.append("\n\nAttachment: ").append(new File(file).getAbsolutePath());
        }
        java.awt.Desktop.getDesktop().mail(new URI("mailto", String.join(",", msg.toAddrs)
                + "?subject=" + msg.subject + "&body=" + body, null));
    }
}
