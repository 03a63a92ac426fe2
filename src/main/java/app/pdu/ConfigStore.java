/*
 * Draws one unit as a black panel: a title line, a row of eight outlet boxes 60 pixels apart and a
 * status line, all taken from public fields. setChannel does not repaint, so new outlet values
 * show only at the next repaint. Each outlet's overload limit is copied from the shared static
 * thresholds only by load. A mouse press is turned into an outlet index and passed to the
 * enclosing tools frame, or else selects the outlet here and tells an enclosing settings panel.
 */
package app.pdu;

import app.settings.IrmsPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * One IRMS unit: its line readings, status and 8 outlets, drawn as a row of outlets with a
 * status line. A click on an outlet selects it for the socket panel (IRMS tools) or for the
 * outlet buttons of the manager's IRMS tab.
 */
public final class ConfigStore extends JComponent {

    /**
     * Ampere threshold of each outlet, the last object of ConfigIRMS.xml.
     */
    public static int[] ampereThresholds = {10, 10, 10, 10, 10, 10, 10, 10};
    /**
     * One image shared by every unit; Toolkit may load it in the background, so drawImage passes
     * this component as the observer that repaints once it arrives.
     */
    public static Image sharedImages = Toolkit.getDefaultToolkit().getImage(ConfigStore.class.getResource("/img/io/iec.gif"));

    /**
     * One outlet: state 0 off, 1 on line A, 2 on line B; current in amperes.
     */
    public static final class Outlet {
        public int state;
        public float current;
        public float overloadLimit;
        public String label = "";
    }

    /**
     * Always eight entries, created in the constructor; the click mapping, the painter and both
     * code getters use the indexes 0 to 7.
     */
    public Outlet[] outputs = new Outlet[8];
    public int unitIndex;
    public String name = "";
    public String label = "";
    public String statusText = "";
    public boolean dirty;
    public boolean active = true;
    public boolean online;
    public boolean responded;
    public boolean selected;
    public int selectedIndex;
    // line state: 0 lines OK, 1 blackout A, 2 blackout B, 3 phase shift
    public int state;
    public int alarmCode;
    public int errorCount;
    public int overTempChannel;
    public boolean blackoutA;
    public boolean blackoutB;
    public int phaseShift;
    public int voltageA;
    public int voltageB;
    public int powerA;
    public int powerB;
    public int currentA;
    public int currentB;
    public int thresholdI;
    public int holeThreshold;

    public ConfigStore(int unitIndex) {
        this.unitIndex = unitIndex;
        for (int i = 0; i < this.outputs.length; i++) {
            this.outputs[i] = new Outlet();
        }
        // load has to run after the loop above, because it writes into each outlet.
        load();
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent event) {
                // The boxes start at x=10 and repeat every 60 pixels, so x=135 gives (135-10)/60 =
                // 2, the third outlet; the 6-pixel gap after each box still counts as that outlet.
                int socket = (event.getX() - 10) / 60;
                // The x < 10 test is needed because integer division truncates toward zero: x=5
                // gives -5/60 = 0, which would select the first outlet.
                if (event.getX() < 10 || socket > 7 || event.getY() < 20 || event.getY() > 62) {
                    return;
                }
                // Inside the tools frame the click is only passed on with this unit's index;
                // elsewhere this unit keeps the selection and draws the white frame around the
                // outlet itself.
                IrmsToolsFrame frame = (IrmsToolsFrame) SwingUtilities.getAncestorOfClass(IrmsToolsFrame.class, ConfigStore.this);
                if (frame != null) {
                    frame.showUnitStatus(ConfigStore.this.unitIndex, socket);
                } else {
                    ConfigStore.this.selected = true;
                    ConfigStore.this.selectedIndex = socket;
                    IrmsPanel panel = (IrmsPanel) SwingUtilities.getAncestorOfClass(IrmsPanel.class, ConfigStore.this);
                    if (panel != null) {
                        panel.showStatus(socket);
                    }
                }
                repaint();
            }
        });
    }

    /**
     * Takes each outlet's overload limit from the ampere thresholds.
     */
    public final void load() {
        for (int i = 0; i < this.outputs.length; i++) {
            this.outputs[i].overloadLimit = ampereThresholds[i];
        }
        repaint();
    }

    public final void setLabel(String text) {
        this.name = text != null ? text : "";
        repaint();
    }

    public final void setActive(boolean active) {
        this.active = active;
        repaint();
    }

    public final void updateStatus(boolean dirty) {
        this.dirty = dirty;
        repaint();
    }

    public final void setChannel(int outlet, int state, float current) {
        this.outputs[outlet].state = state;
        this.outputs[outlet].current = current;
    }

    /**
     * Blanks the outlets after a unit stopped answering.
     */
    public final void clear() {
        for (Outlet outlet : this.outputs) {
            outlet.state = 0;
            outlet.current = 0;
            outlet.label = "";
        }
        repaint();
    }

    // bit i set: outlet i off
    public final byte getOnCode() {
        int code = 0;
        for (int i = 0; i < 8; i++) {
            if (this.outputs[i].state == 0) {
                code |= 1 << i;
            }
        }
        // The mask is built as an int and narrowed at the end: outlets 1 and 4 off give 1 + 8 = 9,
        // and the eighth outlet off sets bit 7, which makes the byte negative.
        return (byte) code;
    }

    // bit i set: outlet i on line B
    public final byte getOffCode() {
        int code = 0;
        for (int i = 0; i < 8; i++) {
            // Off outlets and outlets on line A both leave the bit clear, so this mask alone
            // cannot tell them apart; getOnCode does.
            if (this.outputs[i].state == 2) {
                code |= 1 << i;
            }
        }
        return (byte) code;
    }

    /**
     * True while an input line is down or shifted, an outlet is over its limit or too hot.
     */
    public final boolean isAlarmActive() {
        // A nonzero line state or over-temperature channel is an alarm before any current is
        // checked; a current equal to its limit is not.
        if (this.state != 0 || this.overTempChannel != 0) {
            return true;
        }
        for (Outlet outlet : this.outputs) {
            if (outlet.current > outlet.overloadLimit) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color off = new Color(150, 150, 150);
        Color lineA = new Color(0, 240, 0);
        Color lineB = new Color(150, 150, 240);
        boolean answering = this.online || this.responded || this.dirty;
        g.setColor(Color.black);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setFont(new Font("Dialog", Font.PLAIN, 11));
        g.setColor(Color.yellow);
        g.drawString("IRMS " + this.unitIndex + "  " + this.name + "  " + this.label, 10, 14);
        for (int i = 0; i < 8; i++) {
            Outlet outlet = this.outputs[i];
            int x = 10 + i * 60;
            // Precedence groups this as (!active && !online) || !answering, so a disabled unit
            // that is not online, or a unit that is not answering, is dark gray; otherwise the
            // color follows the state, and any state other than 1 or 2 is gray.
            g.setColor(!this.active && !this.online || !answering ? Color.darkGray : outlet.state == 1 ? lineA : outlet.state == 2 ? lineB : off);
            g.fillRect(x, 20, 54, 42);
            g.drawImage(sharedImages, x + 15, 22, 24, 16, this);
            g.setColor(Color.black);
            g.drawString((i + 1) + "  " + outlet.current + " A", x + 3, 56);
            if (outlet.current > outlet.overloadLimit) {
                g.setColor(Color.red);
                g.drawRect(x - 1, 19, 55, 43);
            }
            if (this.selected && this.selectedIndex == i) {
                g.setColor(Color.white);
                g.drawRect(x - 2, 18, 57, 45);
            }
            g.setColor(Color.lightGray);
            g.drawString(outlet.label != null ? outlet.label : "", x, 76);
        }
        // Same order as the box colors: a disabled unit first, then no answer, then the status
        // text, green for line state 0 and red otherwise.
        if (!this.active && !this.online) {
            g.setColor(off);
            g.drawString("Disabled", 10, 93);
        } else if (!answering) {
            g.setColor(off);
            g.drawString("No answer", 10, 93);
        } else {
            g.setColor(this.state == 0 ? lineA : Color.red);
            g.drawString(this.statusText, 10, 93);
            if (this.online) {
                g.setColor(Color.lightGray);
                g.drawString("Power A: " + this.powerA + "  Power B: " + this.powerB + "  Current A: " + this.currentA + "  Current B: " + this.currentB, 160, 93);
            }
        }
    }
}
