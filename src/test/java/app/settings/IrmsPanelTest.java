/*
 * Tests the manager's IRMS tab for a type-11 DeviceNode that points at a local UpsAgent. Class
 * setup starts the agent and the manager window, inserts the node first under the root, selects it
 * with UPSnmp.setValue, and waits up to 30 seconds for the first poll to show. Tests change agent
 * values, click outlets on the panel's graph, answer dialogs by button text, or send traps to the
 * manager's trap port, then use waitFor until the unit or panel follows. All tests share the one
 * node, so outlet states changed in one test stay for the next.
 */
package app.settings;

import static app.settings.SwingSupport.button;
import static app.settings.SwingSupport.find;
import static app.settings.SwingSupport.messages;
import static app.settings.SwingSupport.startAsManager;
import static app.settings.SwingSupport.stopAsManager;
import static app.settings.SwingSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import Venus.UPSnmp;
import app.config.ThemedFrame;
import app.pdu.ConfigStore;
import app.ui.AlarmConfig;
import snmp.UpsAgent;

/**
 * The manager's IRMS tab for a node of type 11 polled from the UPS agent stand-in, behind the
 * licence check: the main window as UPSnmp's static initialiser builds it, then what main does
 * after the login.
 */
public class IrmsPanelTest {

    /**
     * OID prefix; "6.3.n" and "6.4.n" address socket n, where n is the outlet index plus 1.
     */
    private static final String VENDOR = "1.3.6.1.4.1.5491.5.1.2.";

    private static UpsAgent agent;
    private static UpsManagerFrame frame;
    private static DeviceNode node;
    private static IrmsPanel panel;
    private static int trapPort;

    @BeforeClass
    public static void startManager() throws Exception {
        agent = new UpsAgent();
        frame = UPSnmp.mainFrame;
        trapPort = startAsManager();
        node = new DeviceNode("IRMS stand-in", "127.0.0.1", agent.port, 0, null, "IRMS stand-in", 0, 0, 0, 0, 0, 0,
                "public", "private", 11);
        // first in the tree, so that traps from 127.0.0.1 find this node before any other there
        DefaultTreeModel tree = UpsManagerFrame.getTreeModel();
        tree.insertNodeInto(node, (DeviceNode) tree.getRoot(), 0);
        panel = frame.valuesPanel;
        // After this call the panel fills from polls of the node; the wait below covers the first
        // one.
        UPSnmp.setValue(node, false);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Outlet 8".equals(panel.graph.outputs[7].label) && "230 V".equals(panel.lineFields[0].getText());
            }
        }, 30000);
    }

    @AfterClass
    public static void stopManager() throws Exception {
        stopAsManager();
        frame.deleteNode(node);
        agent.stop();
    }

    @Test
    public void tabShowsOutletsFromPoll() throws Exception {
        JTabbedPane tabs = find(frame.getContentPane(), JTabbedPane.class).get(0);
        // The IRMS panel sits at tab index 4.
        assertSame(panel, tabs.getComponentAt(4));
        ConfigStore unit = panel.graph;
        assertEquals(1f, unit.outputs[0].current, 0f);
        assertEquals(1, unit.outputs[0].state);
        assertEquals("230 V", panel.lineFields[0].getText());
        // The agent's outlet current of 1 shows as "1.0 A", and the line voltage of 230 as "230
        // V".
        assertEquals("1.0 A", panel.phaseFields[0].getText());
        assertEquals("10 %", panel.valueFields[0].getText());
    }

    @Test
    public void tabShowsOutletOffAndOnLineBAsPolled() throws Exception {
        // Socket 5 goes through "6.3.5" and socket 7 through "6.4.7"; the polls then report outlet
        // index 4 with state 0 and index 6 with state 2.
        agent.set(VENDOR + "6.3.5", "1");
        agent.set(VENDOR + "6.4.7", "1");
        final ConfigStore unit = panel.graph;
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unit.outputs[4].state != 1 && unit.outputs[6].state != 1;
            }
        }, 10000);
        assertEquals(0, unit.outputs[4].state);
        assertEquals(2, unit.outputs[6].state);
    }

    @Test
    public void onBAfterConfirmationSwitchesOutlet() throws Exception {
        // Socket 3 starts with "6.3.3" at 1, so the later reading of 0 shows that the command
        // arrived.
        agent.set(VENDOR + "6.3.3", "1");
        // what a poll of a unit that is not a network card does
        panel.setCommunity(node.writeCommunity);
        clickOutlet(2);
        // invokeLater, not invokeAndWait, because the click opens a modal confirmation that would
        // block the EDT call until answer() clicks "Yes".
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                panel.onBButton.doClick();
            }
        });
        answer(JOptionPane.class, "Yes");
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return "1".equals(agent.get(VENDOR + "6.4.3")) && "0".equals(agent.get(VENDOR + "6.3.3"));
            }
        }, 5000);
    }

    @Test
    public void lockedPanelAsksPasswordAndLocksAgain() throws Exception {
        int savedDelay = ThemedFrame.secureSnmpDelay;
        // Lowered so that relocking happens within the 5-second wait below, and restored in
        // finally.
        ThemedFrame.secureSnmpDelay = 1;
        try {
            // Clicking outlet 0 on a locked panel asks for a password in a dialog owned by the
            // frame. The text entered becomes IrmsPanel.community; the buttons are enabled, then
            // disabled again after the delay.
            panel.lock();
            clickOutlet(0);
            JDialog prompt = dialogWith(JPasswordField.class);
            assertSame(frame, prompt.getOwner());
            find(prompt.getContentPane(), JPasswordField.class).get(0).setText("secret");
            answer(JPasswordField.class, "OK");
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return panel.offButton.isEnabled();
                }
            }, 5000);
            assertEquals("secret", IrmsPanel.community);
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !panel.offButton.isEnabled();
                }
            }, 5000);
        } finally {
            ThemedFrame.secureSnmpDelay = savedDelay;
        }
    }

    @Test
    public void overloadTrapReachesUnit() throws Exception {
        final ConfigStore unit = panel.graph;
        // After this trap, outlet index 5 must read above its overload limit, the node status must
        // become 3, and the event list must gain the node name plus event name 24.
        UpsAgent.trap(trapPort, ".1.3.6.1.4.1.5491.8", 2, ".1.3.6.1.2.1.1.3.0", "t", "100",
                ".1.3.6.1.6.3.1.1.4.1.0", "o", ".1.3.6.1.4.1.5491.8.0.2", VENDOR + "6.1.6", "i", "5");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return unit.outputs[5].current > unit.outputs[5].overloadLimit && node.status == 3;
            }
        }, 5000);
        assertTrue(unit.isAlarmActive());
        assertTrue(messages().contains("IRMS stand-in " + AlarmConfig.eventNames[24]));
        // A trap with type 3 instead of 2 and the matching trailing OID clears the alarm and
        // returns the node to status 1.
        UpsAgent.trap(trapPort, ".1.3.6.1.4.1.5491.8", 3, ".1.3.6.1.2.1.1.3.0", "t", "100",
                ".1.3.6.1.6.3.1.1.4.1.0", "o", ".1.3.6.1.4.1.5491.8.0.3", VENDOR + "6.1.6", "i", "5");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !unit.isAlarmActive() && node.status == 1;
            }
        }, 5000);
        assertFalse(unit.isAlarmActive());
    }

    private static void clickOutlet(final int outlet) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                ConfigStore unit = panel.graph;
                MouseEvent press = new MouseEvent(unit, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        10 + outlet * 60 + 20, 40, 1, false);
                unit.dispatchEvent(press);
            }
        });
    }

    /**
     * Returns the first showing JDialog whose content pane holds a component of the given type,
     * waiting up to 5 seconds.
     */
    private static JDialog dialogWith(final Class<? extends Component> type) throws Exception {
        final JDialog[] found = new JDialog[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && !find(((JDialog) w).getContentPane(), type).isEmpty()) {
                        found[0] = (JDialog) w;
                        return true;
                    }
                }
                return false;
            }
        }, 5000);
        return found[0];
    }

    private static void answer(Class<? extends Component> type, final String text) throws Exception {
        final JDialog dialog = dialogWith(type);
        // The button is matched by its text and clicked on the EDT.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                button(dialog.getContentPane(), text).doClick();
            }
        });
    }
}
