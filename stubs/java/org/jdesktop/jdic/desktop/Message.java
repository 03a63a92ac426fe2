// Stand-in for org.jdesktop.jdic.desktop.Message (JDIC): a mail message to open in the desktop's mail client.
package org.jdesktop.jdic.desktop;

import java.util.ArrayList;
import java.util.List;

/**
 * Recipients, subject, body and attachments of a new mail.
 */
public class Message {

    List<String> toAddrs = new ArrayList<String>();
    List<String> attachments = new ArrayList<String>();
    String subject = "";
    String body = "";

    /** The list is copied. */
    @SuppressWarnings("unchecked")
    public void setToAddrs(List addrs) {
        toAddrs = new ArrayList<String>(addrs);
    }

    /** The list of file names is copied. */
    @SuppressWarnings("unchecked")
    public void setAttachments(List files) {
        attachments = new ArrayList<String>(files);
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
