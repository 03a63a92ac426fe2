/*
 * Draws a clickable schematic of the unit beside a text panel holding a title and seven rows, and
 * shows the measurement texts for the input, battery, output, bypass or general area the user
 * picks. Callers push values through the setters, which store preformatted strings in
 * package-private fields and call refreshLabels; that method picks the string for each row from
 * selectedSection and mode. The inner SchemaView paints the base image, a pulsing frame around the
 * selected area and overlay images for the active flags, while its own thread advances the pulse
 * counter and repaints. Its mouse handler turns pointer positions into section numbers: hovering
 * sets the caption, pressing sets the selection.
 */
package app.floorplan;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.GrayFilter;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.MouseInputAdapter;

/**
 * Panel showing a schematic UPS representation and the status of some frequently used variables: input, output, battery charge and so on.
 * 
 */
public final class PowerStatusPanel extends JPanel {
    /**
     * Set by the mouse handler on enter, exit, press and release; paint reads them to draw the
     * crosshair, red while the button is down and yellow otherwise.
     */
    private boolean mouseInside = false;
    private boolean buttonDown = false;
    /**
     * Section whose texts fill the rows and whose frame pulses: 1 input, 2 battery, 3 output, 4
     * bypass, any other value general. It starts at 0, changes only on a mouse press and also sets
     * the animation loop's sleep time.
     */
    int selectedSection;
    /**
     * Section under the pointer, numbered like selectedSection and used only for the caption drawn
     * beside the crosshair.
     */
    int hoverSection;
    /**
     * Overlay flags read by paint; their setters neither refresh the labels nor repaint, because
     * the animation thread repaints every 10 to 20 ms anyway.
     */
    boolean inputActive  = false;
    boolean outputActive = false;

    boolean batteryActive = false;
    boolean bypassActive  = false;
    boolean batteryTypeYActive  = false;
    /**
     * Row layout variant: refreshLabels treats 1 and 4 specially, and any other value takes the
     * non-1 and non-4 branches. It starts at 4 and is changed through setPhases.
     */
    public  int mode = 4;

    /**
     * Preformatted row texts; each is null until its setter runs and again after reset, and a
     * label given null shows no text.
     */
    String inputValue;
    String inputAltValue;
    String inputThirdValue;
    String outputValue;
    String outputPrimary;
    String outputSecondary;
    String loadValue;
    String loadAltValue;
    String loadThirdValue;
    String batteryValue;
    String batteryTemperature;
    String batteryAutonomy;
    String batteryCapacity;
    String outputExtra;
    String inputDetail;
    String bypassDetail;
    String bypassValue;
    String bypassFirst;
    String bypassSecond;
    String generalValue;
    String generalDetail;
    String generalSecond;
    /**
     * Localized word read once in the constructor and put before every voltage text, so a later
     * change of default locale does not reach it, while section titles and the load word are
     * looked up on every call.
     */
    String voltageLabel;  

    //-------- Swing components ----------------------------------------
    private JPanel infoPanel;
    private JLabel titleLabel;
    private JLabel row1Label;
    private JLabel row2Label;
    private JLabel row3Label;
    private JLabel row4Label;
    private JLabel row5Label;
    private JLabel row6Label;
    private JLabel row7Label;

    public PowerStatusPanel() {
        //-------- Swing components ------------------------------
        infoPanel = new JPanel();
        // All eight labels share cyan text on a black background.
        titleLabel = new JLabel();
        titleLabel.setBackground(Color.black);
        titleLabel.setForeground(Color.cyan);
        row1Label = new JLabel();
        row1Label.setBackground(Color.black);
        row1Label.setForeground(Color.cyan);
        row2Label = new JLabel();
        row2Label.setBackground(Color.black);
        row2Label.setForeground(Color.cyan);
        row3Label = new JLabel();
        row3Label.setBackground(Color.black);
        row3Label.setForeground(Color.cyan);
        row4Label = new JLabel();
        row4Label.setBackground(Color.black);
        row4Label.setForeground(Color.cyan);
        row5Label = new JLabel();
        row5Label.setBackground(Color.black);
        row5Label.setForeground(Color.cyan);
        row6Label = new JLabel();
        row6Label.setBackground(Color.black);
        row6Label.setForeground(Color.cyan);
        row7Label = new JLabel();
        row7Label.setBackground(Color.black);
        row7Label.setForeground(Color.cyan);

        // Both panels use absolute positions: the info panel at x 415 sits just right of the
        // 404-pixel-wide schema view at x 10, and its rows are 30 pixels apart starting at y 50.
        this.setLayout(null);
        infoPanel.setLayout(null);

        infoPanel.setBorder(new SoftBevelBorder(SoftBevelBorder.RAISED));
        infoPanel.add(titleLabel);
        titleLabel.setBounds(20, 5, 81, 25);
        titleLabel.setFont(new java.awt.Font("Dialog", java.awt.Font.BOLD, 15));
        infoPanel.add(row1Label);
        row1Label.setBounds(20, 50, 180, 17);
        infoPanel.add(row2Label);
        row2Label.setBounds(20, 80, 180, 17);
        infoPanel.add(row3Label);
        row3Label.setBounds(20, 110, 180, 17);
        infoPanel.add(row4Label);
        row4Label.setBounds(20, 140, 180, 17);
        infoPanel.add(row5Label);
        row5Label.setBounds(20, 170, 180, 17);
        infoPanel.add(row6Label);
        row6Label.setBounds(20, 200, 180, 17);
        infoPanel.add(row7Label);
        row7Label.setBounds(20, 230, 180, 17);
        this.add(infoPanel);
        infoPanel.setBounds(415, 20, 180, 310);
        infoPanel.setBackground(Color.black);

        SchemaView view = new SchemaView();
        this.add(view);
        // The view's paint code draws at coordinates that assume exactly this 404 by 300 size.
        view.setBounds(10, 10, 404, 300);
        this.setBackground(Color.black);

        final ResourceBundle bundle = ResourceBundle.getBundle("i18n/ManagerBundle", Locale.getDefault());
        voltageLabel = bundle.getString("Voltage");
    }

    /**
     * Sets all seven rows each time so that no text from a previously selected section is left
     * behind; rows the section does not use get the empty string. Example: with mode 1 and section
     * 1, row 2 gets inputDetail and row 4 stays empty; under any other mode the rows are
     * inputValue, inputAltValue, inputThirdValue and inputDetail.
     */
    final void refreshLabels() {
        final ResourceBundle bundle = ResourceBundle.getBundle("i18n/ManagerBundle", Locale.getDefault());
        switch(selectedSection) {
        case 1:  titleLabel.setText(bundle.getString("Input"));
            row1Label.setText(inputValue);
            if (mode == 1) {
                row2Label.setText(inputDetail);  
            } else {
                row2Label.setText(inputAltValue);
            }
            row3Label.setText(inputThirdValue);
            if (mode != 1) {
                row4Label.setText(inputDetail);
            } else {
                row4Label.setText("");
            }
            row5Label.setText("");
            row6Label.setText("");
            row7Label.setText("");
            break;
        case 2:  titleLabel.setText(bundle.getString("Battery"));
            row1Label.setText(batteryValue);
            row2Label.setText(batteryAutonomy);
            row3Label.setText(batteryCapacity);
            row4Label.setText(batteryTemperature);
            row5Label.setText("");
            row6Label.setText("");
            row7Label.setText("");
            break;
        case 3:  titleLabel.setText(bundle.getString("Output"));
            row1Label.setText(outputValue);
            // Only mode 4 fills all seven rows with three voltages, three loads and outputExtra;
            // every other mode shows one voltage, the first load and outputExtra.
            if (mode == 4) {
                row2Label.setText(outputPrimary);
                row3Label.setText(outputSecondary);
                row4Label.setText(loadValue);
                row5Label.setText(loadAltValue);
                row6Label.setText(loadThirdValue);
                row7Label.setText(outputExtra);
            } else {
                row2Label.setText(loadValue);
                row3Label.setText(outputExtra);
                row4Label.setText("");
                row5Label.setText("");
                row6Label.setText("");
                row7Label.setText("");
            }
            break;
        case 4:  titleLabel.setText(bundle.getString("Bypass"));
            row1Label.setText(bypassValue);
            // Mode 1 shows only bypassValue and bypassDetail; otherwise bypassFirst and
            // bypassSecond come before the detail.
            if (mode == 1) {
                row2Label.setText(bypassDetail);
                row3Label.setText("");
                row4Label.setText("");
                row5Label.setText("");
                row6Label.setText("");
                row7Label.setText("");
            } else {
                row2Label.setText(bypassFirst);
                row3Label.setText(bypassSecond);
                row4Label.setText(bypassDetail);
                row5Label.setText("");
                row6Label.setText("");
                row7Label.setText("");
            }
            break;
        // Also taken for section 0 and for any number outside 1 to 4.
        default: titleLabel.setText(bundle.getString("General"));
            row1Label.setText(generalValue);
            row2Label.setText(generalDetail);
            row3Label.setText(generalSecond);
            row4Label.setText("");
            row5Label.setText("");
            row6Label.setText("");
            row7Label.setText("");
        }

    }

    /**
     * The rows are redisplayed at once, but strings already built, such as inputThirdValue, keep
     * the form they had under the old mode until their setter runs again.
     */
    final void setPhases(final int n) {
        mode = n;
        refreshLabels();
    }

    final String getVoltageLabel() {
        return voltageLabel;
    }

    final void setInputVoltageValues(final int r, final int s, final int t) {
        inputValue = voltageLabel + " " + r + " V";
        inputAltValue = voltageLabel + " " + s + " V";
        // Example: r = 230 makes inputValue the voltage word followed by " 230 V". The third text
        // depends on mode at the time of this call, so under mode 1 it is empty and row 3 stays
        // blank.
        inputThirdValue = mode == 1 ? "" : voltageLabel + " " + t + " V";
        refreshLabels();
    }

    /**
     * Each text setter stores its text and redraws every row; the text is visible only while its
     * section is selected.
     */
    final void setInputFrequencyDetailText(final String text) {
        inputDetail = text;
        refreshLabels();
    }

    final void setOutputVoltageValues(final int r, final int s, final int t) {
        outputValue = voltageLabel + " " + r + " V";
        outputPrimary = voltageLabel + " " + s + " V";
        outputSecondary = voltageLabel + " " + t + " V";
        refreshLabels();
    }

    final void setLoadPercentValues(final int r, final int s, final int t) {
        // The load word is looked up on each call; r = 45 gives that word followed by " 45 %".
        final String load = ResourceBundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("Load");
        loadValue = load + " " + r + " %";
        loadAltValue = load + " " + s + " %";
        loadThirdValue = load + " " + t + " %";
        refreshLabels();
    }

    final void setOutputExtraText(final String text) {
        outputExtra = text;
        refreshLabels();
    }

    final void setBypassVoltageValues(final int r, final int s, final int t) {
        bypassValue = voltageLabel + " " + r + " V";
        bypassFirst = voltageLabel + " " + s + " V";
        bypassSecond = voltageLabel + " " + t + " V";
        refreshLabels();
    }

    final void setBypassDetailText(final String text) {
        bypassDetail = text;
        refreshLabels();
    }

    final void setBatteryVoltageText(final String text) {
        batteryValue = text;
        refreshLabels();
    }

    final void setBatteryAutonomyText(final String text) {
        batteryAutonomy = text;
        refreshLabels();
    }

    final void setBatteryCapacityText(final String text) {
        batteryCapacity = text;
        refreshLabels();
    }

    final void setBatteryTemperatureText(final String text) {
        batteryTemperature = text;
        refreshLabels();
    }

    final void setGeneralValueText(final String text) {
        generalValue = text;
        refreshLabels();
    }

    final void setGeneralDetailText(final String text) {
        generalDetail = text;
        refreshLabels();
    }

    final void setInputActiveState(final boolean active) {
        inputActive = active;
    }

    final void setOutputActiveState(final boolean active) {
        outputActive = active;
    }

    final void setBypassActiveState(final boolean active) {
        bypassActive = active;
    }

    final void setBatteryTypeYActiveState(final boolean active) {
        batteryTypeYActive = active;
    }

    final void setBatteryActiveState(final boolean active) {
        batteryActive = active;
    }

    /**
     * Clears every text and overlay.
     */
    final void reset() {
        // Clears the texts and overlay flags but keeps selectedSection and mode, so the selected
        // section's title stays above empty rows.
        inputValue = inputAltValue = inputThirdValue = inputDetail = null;
        outputValue = outputPrimary = outputSecondary = loadValue = loadAltValue = loadThirdValue = outputExtra = null;
        batteryValue = batteryTemperature = batteryAutonomy = batteryCapacity = null;
        bypassValue = bypassFirst = bypassSecond = bypassDetail = null;
        generalValue = generalDetail = generalSecond = null;
        inputActive = outputActive = bypassActive = batteryTypeYActive = batteryActive = false;
        refreshLabels();
    }

    /**
     * Paints the schematic and runs its own repaint loop; it reads and writes the outer panel's
     * fields directly, and its handler writes its mouse position and pulse counter.
     */
    final class SchemaView extends JComponent implements Runnable {

        /**
         * Sleep times in milliseconds for the animation loop, chosen by selectedSection;
         * FRAME_WAIT is the number of ticks in one pulse cycle and ANIMATION_TIME the tick after
         * which overlays are drawn.
         */
        static final int PAUSE              = 14;
        static final int LONG_PAUSE         = 20;
        static final int SHORT_PAUSE        = 10;
        static final int FRAME_WAIT         = 100;
        static final int ANIMATION_TIME     = 50;

        /**
         * Last pointer position, written by sectionAt and read by paint for the crosshair.
         */
        int                           mouseX;
        int                           mouseY;
        /**
         * The icons load once per view; setEnabled may replace base_icon, but the overlay icons
         * never change.
         */
        private ImageIcon base_icon  = new ImageIcon(PowerStatusPanel.this.getClass().getResource("/img/trek1/schema.gif"));
        private ImageIcon input_icon = new ImageIcon(PowerStatusPanel.this.getClass().getResource("/img/trek1/schemainr.gif"));
        private ImageIcon output_icon = new ImageIcon(PowerStatusPanel.this.getClass().getResource("/img/trek1/schemaout.gif"));
        private ImageIcon bypass_icon = new ImageIcon(PowerStatusPanel.this.getClass().getResource("/img/trek1/schemabypr.gif"));
        private ImageIcon battery_icon = new ImageIcon(PowerStatusPanel.this.getClass().getResource("/img/trek1/schemabatr.gif"));
        private ImageIcon battery_y_icon = new ImageIcon(PowerStatusPanel.this.getClass().getResource("/img/trek1/schemabaty.gif"));
        private boolean              enabled       = true;

        SchemaView() {
            // Two separate handler instances serve clicks and motion; each holds only a reference
            // to this view and writes the shared state, so it does not matter that they are
            // distinct.
            this.addMouseListener(new SchemaMouseHandler());
            this.addMouseMotionListener(new SchemaMouseHandler());
            // The repaint thread starts as soon as the view is built, before it is added to the
            // panel. It has no stop path, so it is a daemon thread that keeps no program running.
            final Thread thread = new Thread(this);
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * @see java.awt.Component#setEnabled(boolean)
         */
        public final void setEnabled(final boolean enable) {
            // Enabling reloads the colour image from the classpath; disabling replaces the current
            // image with a grey version of it. While disabled, paint skips the pulse frames and
            // overlays but still draws the crosshair.
            enabled = enable;
            if (enabled) {
                base_icon = new ImageIcon(getClass().getResource("/img/trek1/schema.gif"));
            }
            else {
                final Image gray_image = GrayFilter.createDisabledImage(base_icon.getImage());
                base_icon = new ImageIcon(gray_image);
            }
            repaint();
        }

        /**
		 * @see JComponent#paint(Graphics)
		 */
        public final void paint(final Graphics screen) {
            // Drawing order matters: pulse frames first, then the base image at y 100 over them,
            // then the overlays on the base, then the crosshair on top.
            screen.setColor(Color.WHITE);
            if (enabled) {
                // pulsing frame around the selected section
                screen.setColor(Color.white);
                // Each case draws two nested frames 5 pixels apart, both scaled by the same frame
                // value, so they grow together from the section's centre.
                switch(selectedSection) {
                case 1:
                    drawPulseRect(screen, 0, 122, 113, 182);
                    drawPulseRect(screen, 5, 127, 108, 177);
                    break;
                case 2:
                    drawPulseRect(screen, 163, 182, 232, 230);
                    drawPulseRect(screen, 168, 187, 227, 225);
                    break;
                case 3:
                    drawPulseRect(screen, 282, 122, 398, 182);
                    drawPulseRect(screen, 287, 127, 393, 177);
                    break;
                case 4:
                    drawPulseRect(screen, 60, 80, 330, 162);
                    drawPulseRect(screen, 65, 85, 325, 157);
                    break;
                default:
                    drawPulseRect(screen, 0, 70, 398, 232);
                    drawPulseRect(screen, 5, 75, 393, 227);
                    break;
                }
            }
            screen.drawImage(base_icon.getImage(), 0, 100, this);
            if (enabled) {
                // Overlays appear only while frame is 51 to 99, about half of each 100-tick cycle,
                // so active parts blink.
                if (inputActive && frame > ANIMATION_TIME) {
                    screen.drawImage(input_icon.getImage(), 0, 142, this);
                }
                if (outputActive && frame > ANIMATION_TIME) {
                    screen.drawImage(output_icon.getImage(), 285, 144, this);
                }
                if (bypassActive && frame > ANIMATION_TIME) {
                    screen.drawImage(bypass_icon.getImage(), 78, 103, this);
                }
                if (batteryTypeYActive && frame > ANIMATION_TIME) {
                    screen.drawImage(battery_y_icon.getImage(), 178, 162, this);
                }
                if (batteryActive && frame > ANIMATION_TIME) {
                    // battery_icon uses the same position as battery_y_icon and is drawn after it,
                    // so it covers it when both flags are set.
                    screen.drawImage(battery_icon.getImage(), 178, 162, this);
                }
            }
            if (mouseInside) {
                final Graphics g = screen;
                if (buttonDown) {
                    g.setColor(Color.red);
                } else {
                    g.setColor(Color.yellow);
                }
                // Dots mark where the crosshair meets the four edges: top at y -5, left at x -5,
                // bottom at y 295 and right at x 399, matching the 404 by 300 bounds.
                g.fillOval(mouseX - 5, -5, 10, 10);
                g.fillOval(-5, mouseY - 5, 10, 10);
                g.fillOval(mouseX - 5, 295, 10, 10);
                g.fillOval(399, mouseY - 5, 10, 10);
                g.drawLine(mouseX, 0, mouseX, 300);
                g.drawLine(0, mouseY, 404, mouseY);
                // Tick marks every 20 pixels along both lines, at 0 through 380.
                for (int f = 0; f < 20; f++) {
                    g.drawLine(mouseX - 2, f * 20, mouseX + 2, f * 20);
                    g.drawLine(f * 20, mouseY - 2, f * 20, mouseY + 2);
                }
                // Coordinates are drawn below and left of the pointer, the hovered section's name
                // above and right of it.
                g.drawString(mouseX + "; " + mouseY, mouseX - 40, mouseY + 10);
                switch(hoverSection) {
                case 1:
                    g.drawString(ResourceBundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("Input"), mouseX + 2, mouseY - 2);
                    break;
                case 2:
                    g.drawString(ResourceBundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("Battery"), mouseX + 2, mouseY - 2);
                    break;
                case 3:
                    g.drawString(ResourceBundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("Output"), mouseX + 2, mouseY - 2);
                    break;
                case 4:
                    g.drawString(ResourceBundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("Bypass"), mouseX + 2, mouseY - 2);
                    break;
                default:
                    g.drawString(ResourceBundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("General"), mouseX + 2, mouseY - 2);
                }
            }
        }

        /**
         * Loops forever on a daemon thread, which ends with the program. It only sleeps and calls
         * repaint, which can be called from any thread.
         */
        public final void run() {
            while (true) {
                // Each tick increments frame modulo FRAME_WAIT, so it runs up to 99 and wraps to
                // 0; from the initial 5 the first wrap comes after 95 ticks. Sleeping 20 ms for
                // general, 14 for bypass and 10 otherwise makes one cycle last at least 2, 1.4 or
                // 1 second.
                frame = ++frame % FRAME_WAIT;
                try {
                    int pause = SHORT_PAUSE;
                    if (selectedSection == 0) {
                        pause = LONG_PAUSE;
                    } else if (selectedSection == 4) {
                        pause = PAUSE;
                    }
                    Thread.sleep(pause);
                } catch (final Exception err) {
                    // An interrupted sleep is printed and the loop goes on, so the thread never
                    // ends on its own.
                    err.printStackTrace();
                }
                repaint();
            }
        }

        /**
         * Pulse counter from 0 to 99, advanced by run, read by paint and drawPulseRect and set to
         * 0 by a mouse press; it starts at 5.
         */
        int frame = 5;

        /**
         * Draws the rectangle (x1,y1)-(x2,y2) scaled by frame/100 about its centre, with integer
         * division. Example for input's outer frame (0,122)-(113,182): the centre is (56,152); at
         * frame 50 left = 28, top = 137, width = 56, height = 30; at frame 0 it collapses to the
         * centre point; at frame 99 it is 111 by 59 from (0,122).
         */
        private void drawPulseRect(final Graphics g, final int x1, final int y1, final int x2, final int y2) {
            final int cx = (x1 + x2) / 2;
            final int cy = (y1 + y2) / 2;
            final int left = x1 + (cx - x1) * (100 - frame) / 100;
            final int top = y1 + (cy - y1) * (100 - frame) / 100;
            final int width = (x2 - x1) * frame / 100;
            final int height = (y2 - y1) * frame / 100;
            g.drawRect(left, top, width, height);
        }

        final class SchemaMouseHandler extends MouseInputAdapter {
            private SchemaView view;

            SchemaMouseHandler() {
                view = SchemaView.this;
            }

            /**
             * Only plain moves update hoverSection and the stored position; mouseDragged keeps the
             * adapter's empty behaviour, so during a drag the crosshair stays where the button
             * went down.
             */
            public final void mouseMoved(final MouseEvent event) {
                hoverSection = sectionAt(event);
                view.repaint();
            }

            public final void mousePressed(final MouseEvent event) {
                buttonDown = true;
                selectedSection = sectionAt(event);
                // Setting frame to 0 restarts the pulse from the centre of the newly selected
                // section, and refreshLabels puts that section's texts in the rows at once.
                view.frame = 0;
                refreshLabels();
                view.repaint();
            }

            public final void mouseReleased(final MouseEvent event) {
                buttonDown = false;
            }

            public final void mouseEntered(final MouseEvent event) {
                // Entering and leaving do not repaint; the animation thread's next repaint shows
                // or hides the crosshair.
                mouseInside = true;
            }

            public final void mouseExited(final MouseEvent event) {
                mouseInside = false;
            }

            /**
             * Stores the pointer position on the view as a side effect, then tests four open
             * ranges. Bounds are strict, so a point exactly on a border, such as x 113 or y 142,
             * matches none of them and counts as general (0). Input, battery and output share the
             * band y 143 to 239, and bypass uses the band above it, y 81 to 141.
             */
            private int sectionAt(final MouseEvent event) {
                view.mouseX = event.getX();
                view.mouseY = event.getY();
                if (0 < view.mouseX && view.mouseX < 113 && 142 < view.mouseY && view.mouseY < 240) {
                    //input
                    return 1;
                } else if (113 < view.mouseX && view.mouseX < 285 && 142 < view.mouseY && view.mouseY < 240) {
                    //battery
                    return 2;
                } else if (285 < view.mouseX && view.mouseX < 395 && 142 < view.mouseY && view.mouseY < 240) {
                    //output
                    return 3;
                } else if (70 < view.mouseX && view.mouseX < 320 && 80 < view.mouseY && view.mouseY < 142) {
                    //bypass
                    return 4;
                } else {
                    // general
                    return 0;
                }
            }
        }
    }

}
