/*
 * Tests IniFile. Each test writes INI text to a temporary file, loads it by path and checks
 * getValue, setValue and save. The last test loads settings into a ThemedFrame, and its finally
 * block restores the default locale and the static secure SNMP delay that loading changes.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

public class IniFileTest {

    /**
     * Writes the text in the platform's default charset. deleteOnExit removes the file only when
     * the JVM ends.
     */
    private File write(String text) throws Exception {
        File file = File.createTempFile("ini", ".ini");
        file.deleteOnExit();
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
        return file;
    }

    @Test
    public void missingKeyIsNullAndEmptyValueIsEmpty() throws Exception {
        // A key that is present with nothing after = reads as "". A missing key, or a key in a
        // section the file lacks, reads as null.
        IniFile ini = new IniFile(write("[Network]\nWEBPort=\nWEB=1\n").getPath());
        assertEquals("", ini.getValue("Network", "WEBPort"));
        assertEquals("1", ini.getValue("Network", "WEB"));
        assertNull(ini.getValue("Network", "WAP"));
        assertNull(ini.getValue("System", "delay"));
    }

    @Test
    public void booleansAreStoredAsOneAndZero() throws Exception {
        IniFile ini = new IniFile(write("").getPath());
        // Booleans are stored as "1" or "0" and ints as decimal text, and setting a key in a
        // section the file lacks must work too.
        ini.setValue("Network", "WAP", true);
        ini.setValue("Network", "SecureSNMP", false);
        ini.setValue("Network", "WEB", true);
        ini.setValue("System", "delay", 3);
        assertEquals("1", ini.getValue("Network", "WAP"));
        assertEquals("0", ini.getValue("Network", "SecureSNMP"));
        assertEquals("1", ini.getValue("Network", "WEB"));
        assertEquals("3", ini.getValue("System", "delay"));
    }

    @Test
    public void saveKeepsTheOtherSections() throws Exception {
        File file = write("; Java section\n[Java common]\nLook&Feel=javax.swing.plaf.metal.MetalLookAndFeel\n"
                + "Locale=en,UK\n[System]\ndelay=3\nautowalk=0\n");
        IniFile ini = new IniFile(file.getPath());
        ini.setValue("Java common", "Locale", "it,IT");
        ini.setValue("Network", "WEBPort", 8080);
        // Saves over the same file. Reading it back must show the changed key, the untouched keys
        // of the other sections, and the Network section that existed only in memory.
        ini.save(file.getPath(), " Multi-platform section");

        IniFile again = new IniFile(file.getPath());
        assertEquals("it,IT", again.getValue("Java common", "Locale"));
        assertEquals("javax.swing.plaf.metal.MetalLookAndFeel", again.getValue("Java common", "Look&Feel"));
        assertEquals("3", again.getValue("System", "delay"));
        assertEquals("0", again.getValue("System", "autowalk"));
        assertEquals("8080", again.getValue("Network", "WEBPort"));
    }

    /**
     * The main window's settings load from a locale without a country, and with no Locale or
     * Icontheme key, which keep the default locale and theme; the later settings still load.
     */
    @Test
    public void frameSettingsLoadWithoutCountryOrKeys() throws Exception {
        java.util.Locale locale = java.util.Locale.getDefault();
        int secureDelay = ThemedFrame.secureSnmpDelay;
        // The braces make an anonymous subclass that adds nothing.
        ThemedFrame frame = new ThemedFrame("") {
        };
        String common = "[Java common]\nLook&Feel=javax.swing.plaf.metal.MetalLookAndFeel\nbrushMetal=0\nTheme=\n";
        String network = "[Network]\nSecureSNMP=0\nSecureSNMPDelay=45\n[System]\n";
        try {
            // "de," has an empty country part, which should become Locale("de", ""). The later
            // SecureSNMPDelay and delay keys must still load.
            frame.loadSettings(new IniFile(write(common + "Icontheme=clip\nLocale=de,\n" + network + "delay=7\n").getPath()));
            assertEquals(new java.util.Locale("de", ""), java.util.Locale.getDefault());
            assertEquals(45, ThemedFrame.secureSnmpDelay);
            assertEquals(7, frame.delay);
            // The second file has no Locale or Icontheme keys, so the locale and the "clip" theme
            // from the first load must stay, while delay becomes 8.
            frame.loadSettings(new IniFile(write(common + network + "delay=8\n").getPath()));
            assertEquals(new java.util.Locale("de", ""), java.util.Locale.getDefault());
            assertEquals("clip", ThemedFrame.iconTheme);
            assertEquals(8, frame.delay);
        } finally {
            // Restores the JVM-wide default locale and the static delay, so other tests are
            // unaffected.
            java.util.Locale.setDefault(locale);
            ThemedFrame.secureSnmpDelay = secureDelay;
            frame.dispose();
        }
    }
}
