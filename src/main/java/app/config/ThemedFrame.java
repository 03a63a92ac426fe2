/*
 * Base window that keeps look-and-feel, Substance theme, icon theme, locale, default tree and
 * network timing settings in the "Java common", "Network" and "System" sections of an IniFile. It
 * also maps a static brand number to an image path, display name, e-mail address and icon.
 * saveSettings writes the appearance keys back. loadSettings reads them, installs the look and
 * feel, refreshes this frame's component tree and sets the default Locale. The brand, icon theme
 * and secure SNMP fields are static, so a loadSettings or setBrand call from any one frame changes
 * what every frame sees.
 */
package app.config;

import Venus.UPSnmp;
import app.config.IniFile;

import java.util.Locale;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.jvnet.substance.SubstanceLookAndFeel;

public abstract class ThemedFrame extends JFrame {
    public String defaultTree;
    private String lookAndFeel;
    public static int brand;
    public static String iconTheme = "clip";
    private String theme;
    public static String defaultBrandName;
    public static boolean secureSnmp;
    public static int secureSnmpDelay;
    public int delay;

    public ThemedFrame(String s) {
        super(s);
        // Same value that loadSettings falls back to when a number in the file cannot be parsed.
        delay = 3;
        // Empty rather than null, so a save before any load stores an empty Theme value.
        theme = "";
        System.setProperty("apple.laf.useScreenMenuBar", "true");
    }

    /**
     * Writes only the appearance keys and the default tree; brushMetal and the Network and System
     * values are read by loadSettings but not written here.
     */
    protected final void saveSettings(IniFile inifile) {
        inifile.setValue("Java common", "Look&Feel", lookAndFeel);
        inifile.setValue("Java common", "Icontheme", iconTheme);
        inifile.setValue("Java common", "Theme", theme);
        // Stored as "language,country"; loadSettings reads the language at offsets 0-2 and the
        // country, which may be empty, from offset 3 on.
        inifile.setValue("Java common", "Locale", Locale.getDefault().getLanguage() + "," + Locale.getDefault().getCountry());
        inifile.setValue("Java common", "defaulttree", defaultTree);
    }

    protected final void loadSettings(IniFile inifile) {
        // A missing key keeps the default theme.
        if (inifile.getValue("Java common", "Icontheme") != null) {
            iconTheme = inifile.getValue("Java common", "Icontheme");
        }
        lookAndFeel = inifile.getValue("Java common", "Look&Feel");
        if (inifile.getValue("Java common", "brushMetal").equals("1")) {
            System.setProperty("apple.awt.brushMetalLook", "true");
        }
        theme = inifile.getValue("Java common", "Theme");
        // Any failure while choosing the theme or look and feel is printed and skipped, so the
        // locale and network values below are still read.
        try {
            if (lookAndFeel.equals("org.jvnet.substance.SubstanceLookAndFeel")) {
                // a theme name with a space maps to a class name without it
                if (theme.indexOf(' ') == -1) {
                    // Example: theme "Raspberry" gives the class name
                    // org.jvnet.substance.theme.SubstanceRaspberryTheme.
                    SubstanceLookAndFeel.setCurrentTheme("org.jvnet.substance.theme.Substance" + theme.trim() + "Theme");
                } else {
                    // Only the first space is dropped, so "Business Blue" becomes
                    // SubstanceBusinessBlueTheme; this branch does not trim leading or trailing
                    // spaces.
                    SubstanceLookAndFeel.setCurrentTheme("org.jvnet.substance.theme.Substance" + 
                            theme.substring(0, theme.indexOf(' ')) + 
                            theme.substring(theme.indexOf(' ') + 1) + "Theme");
                }
            }
            try {
				UIManager.setLookAndFeel(lookAndFeel);
			} catch (Exception e) {
				UIManager.getSystemLookAndFeelClassName();
			}
            // Components built before this call still hold the old look-and-feel delegates until
            // the tree is updated.
            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        String locale;
		if ((locale = inifile.getValue("Java common", "Locale")) != null && !locale.equals("")) {
            // Expects "ll,CC" such as "en,US", or "ll," for a locale without a country; a missing
            // key keeps the default locale.
            Locale.setDefault(new Locale(locale.substring(0, 2), locale.substring(3)));
        }
        defaultTree = inifile.getValue("Java common", "defaulttree");
        // True only for the exact value "1".
        secureSnmp = inifile.getValue("Network", "SecureSNMP").equals("1");
        // Both values share one try block, so if either is missing or not a number, both fall
        // back. For example, SecureSNMPDelay "45" with a bad delay still ends as 30 and 3.
        try {
            secureSnmpDelay = Integer.parseInt(inifile.getValue("Network", "SecureSNMPDelay"));
            delay = Integer.parseInt(inifile.getValue("System", "delay"));
        } catch (Exception exception1) {
            secureSnmpDelay = 30;
            delay = 3;
        }
    }

    public static void setBrand(int i) {
        brand = i;
    }

    /**
     * Any brand other than 1 to 4, including the initial 0, gives the basic image.
     */
    public static String getBrandImage() {
        switch (brand) {
        case 1:
            return "/img/rielloups.png";

        case 2:
            return "/img/errepi.gif";

        case 3:
            return "/img/aros.gif";

        case 4:
            return "/img/inovatec.gif";
        }
        return "/img/basic.gif";
    }

    /**
     * An unknown brand gives an empty name, not null.
     */
    public static String getBrandName() {
        switch (brand) {
        case 1:
            return "Northwind Energy Co.";

        case 2:
            return "Southfield Power Inc.";

        case 3:
            return "Eastbrook Systems Ltd";

        case 4:
        	return "Westgate Electric Corp.";
        }
        return "";
    }

    /**
     * Only brands 1 and 3 have their own address; 2, 4 and any other number share the fallback.
     */
    public static String getBrandEmail() {
        switch (brand) {
        case 1:
            return "support@northwind.example";

        case 3:
            return "info@eastbrook.example";
        }
        return "service@powerdesk.example";
    }

    /**
     * Takes the brand as an argument instead of reading the static field; the numbers and paths
     * match getBrandImage and are resolved through the UPSnmp class's resources.
     */
    public static ImageIcon getBrandIcon(int i) {
        switch (i) {
        case 1:
            return new ImageIcon(UPSnmp.class.getResource("/img/rielloups.png"));

        case 2:
            return new ImageIcon(UPSnmp.class.getResource("/img/errepi.gif"));

        case 3:
            return new ImageIcon(UPSnmp.class.getResource("/img/aros.gif"));

        case 4:
            return new ImageIcon(UPSnmp.class.getResource("/img/inovatec.gif"));
        }
        return new ImageIcon(UPSnmp.class.getResource("/img/basic.gif"));
    }
}
