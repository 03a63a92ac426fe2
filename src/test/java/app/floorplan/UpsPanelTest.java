/*
 * Three unit tests of the status view's parts, each built outside any window: the scheme panel's
 * label text as fed from a UpsPanel, the daemon flag of the scheme's repaint thread, and how the
 * icon list renderer handles reuse between items.
 */
package app.floorplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;

import org.junit.Test;

import app.settings.SwingSupport;

/**
 * The status view and the scheme panel it feeds.
 */
public class UpsPanelTest {

    /** A three-phase UPS shows all three loads in the scheme's output section. */
    @Test
    public void schemeShowsThreePhases() {
        PowerStatusPanel scheme = new PowerStatusPanel();
        // The UpsPanel is built with the scheme it feeds; the phase value and the three loads set
        // on it reach the scheme's labels once section 3 is selected and refreshLabels runs.
        UpsPanel panel = new UpsPanel(4, 0, scheme);
        panel.setPhases(4);
        panel.setLoadPercent(41, 42, 43);
        scheme.selectedSection = 3;
        scheme.refreshLabels();
        List<String> texts = new ArrayList<String>();
        collect(scheme, texts);
        String load = ResourceBundle.getBundle("i18n/ManagerBundle").getString("Load");
        // The second and third loads must appear as labels; the whole label list serves as the
        // failure message.
        assertTrue(texts.toString(), texts.contains(load + " 42 %"));
        assertTrue(texts.toString(), texts.contains(load + " 43 %"));
    }

    /** The scheme's repaint thread, which never stops, keeps no program running. */
    @Test
    public void schemeRepaintThreadKeepsNoProgramRunning() throws Exception {
        new PowerStatusPanel();
        final List<Thread> repainters = new ArrayList<Thread>();
        // Scans every live thread's stack for a run frame of a class whose name ends in
        // $SchemaView, for up to 5 s, since the thread may not have started yet. The list keeps
        // what earlier scans found, and each entry must be a daemon thread, which the JVM does not
        // wait for on exit.
        SwingSupport.waitFor(() -> {
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
                for (StackTraceElement f : e.getValue())
                    if (f.getClassName().endsWith("$SchemaView") && f.getMethodName().equals("run"))
                        repainters.add(e.getKey());
            return !repainters.isEmpty();
        }, 5000);
        for (Thread t : repainters)
            assertTrue(t.getName(), t.isDaemon());
    }

    /** An item without an icon in an icon list shows its own text, not the one drawn before it. */
    @Test
    public void iconListItemWithoutIconShowsItsText() {
        IconListCellRenderer renderer = new IconListCellRenderer();
        JList<Object> list = new JList<Object>();
        // Items are {text, icon} pairs: one renderer draws an item with an icon, then one with
        // null, so state left from the first call would show in the second label.
        renderer.getListCellRendererComponent(list, new Object[] { "UPS", new ImageIcon() }, 0, false, false);
        JLabel label = (JLabel) renderer.getListCellRendererComponent(list, new Object[] { "PDU", null }, 1, false, false);
        assertEquals("PDU", label.getText());
    }

    /**
     * Gathers the text of every JLabel at any depth; a JLabel is itself a Container, so its
     * children are visited too.
     */
    private static void collect(java.awt.Container c, List<String> texts) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel)
                texts.add(((JLabel) child).getText());
            if (child instanceof java.awt.Container)
                collect((java.awt.Container) child, texts);
        }
    }
}
