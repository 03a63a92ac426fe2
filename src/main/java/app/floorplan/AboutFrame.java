/*
 * Shows an about window with a brand logo, an edition icon and an HTML text block giving the
 * edition, license limit, device count and JVM version, then a license year or an evaluation end
 * date, then the licensee. The constructor places every component at fixed bounds. The insert-code
 * button and the constructor both call buildAboutText and updateEditionIcon, which read license
 * state from UserManagerDialog and LicenseKey on each call, so the window shows that state as it
 * stands at that moment. A second button builds a mail message and passes it to Desktop.mail.
 */
package app.floorplan;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.jdesktop.jdic.desktop.Desktop;
import org.jdesktop.jdic.desktop.Message;

import app.config.LicenseKey;
import app.config.ThemedFrame;
import app.layout.WindowUtils;
import license.LicenseDialog;
import app.settings.UpsManagerFrame;
import app.ui.AnimatedLogo;
import app.ui.UserManagerDialog;

/**
 * About dialog.
 * 
 */
public final class AboutFrame extends JFrame {
    private ThemedFrame license;
    /**
     * The three edition icons are loaded once from the classpath when the frame is built;
     * updateEditionIcon only switches which one iconLabel shows.
     */
    private ImageIcon ultimateIcon = new ImageIcon(getClass().getResource("/img/ultimate.png"));
    private ImageIcon premiumIcon  = new ImageIcon(getClass().getResource("/img/premium.png"));
    private ImageIcon starterIcon  = new ImageIcon(getClass().getResource("/img/starter.png"));
    private JLabel    iconLabel;
    private String    edition;
    /**
     * Device count given to the constructor and shown after the about3 text; nothing here changes
     * it later.
     */
    private int       count;
    private JLabel textLabel;

    public AboutFrame(final int licensetype, final ThemedFrame license, final String edition, final int devices) {
        this.license = license;
        this.edition = edition;
        count = devices;
 
        textLabel = new JLabel();        
        final AnimatedLogo logo = new AnimatedLogo(getClass().getResource("/img/splashupsnmp.png"), getClass().getResource(ThemedFrame.getBrandImage()), 169, 88);
        iconLabel = new JLabel();
        updateEditionIcon();
        iconLabel.setBounds(282, 30, 88, 88);
        // With a null layout each child is placed only by its own setBounds call, so a new
        // component needs explicit bounds to appear.
        this.getContentPane().setLayout(null);
        setTitle(ResourceBundle.getBundle("i18n/ups").getString("About"));
        addWindowListener(new WindowAdapter() {
            public final void windowClosing(final WindowEvent ev) {
                // Closing only hides the frame without disposing it, so the same instance can be
                // shown again.
                setVisible(false);
            }
        });
        getContentPane().add(textLabel);
        textLabel.setBounds(70, 130, 300, 210);
        textLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.PLAIN, 12));
        final JButton licenseButton = new JButton(ResourceBundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("insertcode"));
        licenseButton.setBounds(220, 370, 150, 20);
        this.getContentPane().add(licenseButton);
        licenseButton.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                new LicenseDialog(AboutFrame.this, AboutFrame.this.license, true);
                // The text and icon are rebuilt right after LicenseDialog is constructed, so a
                // code entered there shows here without reopening the window.
                textLabel.setText(buildAboutText());
                updateEditionIcon();
            }
        });
        final JButton request = new JButton(ResourceBundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("requestlicense"));
        request.setBounds(30, 370, 150, 20);
        this.getContentPane().add(request);
        request.addActionListener(new ActionListener() {
            public final void actionPerformed(final ActionEvent event) {
                try {
                    final Message msg = new Message();
                    final Vector attachments = new Vector();
                    attachments.add("Registration.der");
                    msg.setAttachments(attachments);
                    attachments.setElementAt(ThemedFrame.getBrandEmail(), 0);
                    msg.setToAddrs(attachments);

                    msg.setSubject("PowerNETGuard license");
                    msg.setBody("Request for a PowerNETGuard Premium license");
                    // Any exception from building or sending the message is caught and printed, so
                    // a failed request leaves the window usable.
                    Desktop.mail(msg);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        getContentPane().add(logo);
        getContentPane().add(iconLabel);
        logo.setBounds(30, 30, 169, 88);
        textLabel.setBackground(this.getContentPane().getBackground());

        pack();
        textLabel.setText(buildAboutText());
        // Writes the system property listing to standard output each time an about frame is built.
        System.out.println(systemProperties());
        WindowUtils.centerWindow(this, 400, 440);
    }

    private void updateEditionIcon() {
        // Level 100 shows ultimateIcon, 10 premiumIcon and 0 starterIcon; any other level keeps
        // the icon already set, which on the constructor's first call means no icon at all.
        switch(UserManagerDialog.getLicenseLevel()) {
        case 100:
            iconLabel.setIcon(ultimateIcon);
            break;
        case 10:
            iconLabel.setIcon(premiumIcon);
            break;
        case 0:
            iconLabel.setIcon(starterIcon);
            break;
        default:
            break;
        }
    }

    private String buildAboutText() {
    	// One day in milliseconds, held in a long so that DAY*30 = 2,592,000,000 does not overflow
    	// int, whose maximum is 2,147,483,647; a registration at time T gives an end date of T +
    	// 2,592,000,000 ms, formatted in the default locale's long date style.
    	long DAY = 86400000;
    	// Both branches build the same HTML, which JLabel renders with <br> line breaks; they
    	// differ only in one line: a licensed copy shows about4 with the year read from the
    	// license key, any other shows about5 with the evaluation end date.
    	if (UserManagerDialog.isPro()) {
    		return "<html>PowerNETGuard " + edition + "<br>Copyright © 2002-2008 " + ThemedFrame.getBrandName() + "<br>" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("about1") + "<br>" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("about2") + ' ' + LicenseKey.getLicenseLimit() + "<br>" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("about3") + ' ' + count + "<br>Java VM " + System.getProperty("java.vm.version") + "<br>" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("about4") + ' ' + LicenseKey.getYearFromKey(UpsManagerFrame.licenseKey) + ".<BR>"
			+ "<br>Licensed to<br><p align=center><b>" +UserManagerDialog.getOwnerName()+"<br>	"+UserManagerDialog.getCompany()+ "</html>";
    	} else {
    		// evaluation ends 30 days after registration
    		return "<html>PowerNETGuard " + edition + "<br>Copyright © 2002-2008 " + ThemedFrame.getBrandName() + "<br>" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("about1") + "<br>" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("about2") + ' ' + LicenseKey.getLicenseLimit() + "<br>" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("about3") + ' ' + count + "<br>Java VM " + System.getProperty("java.vm.version") + "<br>" + ResourceBundle.getBundle("i18n/ManagerBundle").getString("about5") + ' ' + DateFormat.getDateInstance(DateFormat.LONG).format(new Date(UserManagerDialog.getRegistrationDate().getTime()+DAY*30)) + ".<BR>"
			+ "<br>Licensed to<br><p align=center><b>" +UserManagerDialog.getOwnerName()+"<br>	"+UserManagerDialog.getCompany()+ "</html>";
    	}
    }

    /**
     * Builds a leading U followed by one "name : value" line for each property key, with each key
     * cast to String.
     */
    private static String systemProperties() {
        String result = "U";
        for (final Object elem : System.getProperties().keySet() ) {
            final String name = (String) elem;
            result += name + " : " + System.getProperty(name) + '\n';
        }
        return result;
    }
}
