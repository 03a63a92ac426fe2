package app.mail;

import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail through an SMTP server. Failures are printed, never thrown: the
 * alarm actions and the Test button go on with the next recipient. Further mail.smtp.*
 * settings (such as mail.smtp.port) come from the system properties.
 */
public final class MailSender {

    public static void send(String smtpHost, String from, String to, String subject, String body) {
        send(smtpHost, from, to, subject, body, null, null);
    }

    /**
     * Logs in to the server with user and password when user is not null.
     */
    public static void send(String smtpHost, String from, String to, String subject, String body, String user, String password) {
        try {
            // The system properties are defaults: keys put here win, and any other mail.smtp.*
            // setting falls back to them.
            Properties props = new Properties(System.getProperties());
            // A null smtpHost makes put throw NullPointerException, which is not caught here.
            props.put("mail.smtp.host", smtpHost);
            if (user != null) {
                props.put("mail.smtp.auth", "true");
            }
            // A new session per call, so no settings carry over between sends.
            Session session = Session.getInstance(props);
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(from));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            message.setSubject(subject);
            message.setText(body);
            message.setSentDate(new Date());
            Transport transport = session.getTransport("smtp");
            // With user null, the connection is made without login.
            transport.connect(smtpHost, user, password);
            try {
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                // Closed even when sending fails.
                transport.close();
            }
        } catch (MessagingException e) {
            e.printStackTrace();
        }
    }
}
