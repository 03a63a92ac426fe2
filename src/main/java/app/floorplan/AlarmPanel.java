/*
 * Grid of 24 alarm captions that pulse red while their flag is set. A background thread advances a
 * shared phase counter and repaints the panel about every 30 ms. Each PulsingLabel turns that
 * phase into a red intensity when it paints, and setAlarmStates only switches which labels use it.
 */
package app.floorplan;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

public final class AlarmPanel extends JPanel {
    private ResourceBundle bundle = ResourceBundle.getBundle("i18n/ManagerBundle");
    private PulsingLabel allarme[];
    /**
     * Animation phase, stepped by 10 from 0 up to 500 and wrapped by modulo 510; every
     * PulsingLabel reads it when painting.
     */
    int fase;

    public AlarmPanel() {
        // Six rows of four cells hold exactly the 24 labels.
        setLayout(new GridLayout(6, 4));
        // Size 25 so that indexes 1 to 24 match the alarm numbers; slot 0 stays null.
        allarme = new PulsingLabel[25];
        for (int i = 1; i < 25; i++) {
            allarme[i] = new PulsingLabel();
            add(allarme[i]);
        }

        allarme[1].setText(bundle.getString("batbad"));
        allarme[2].setText(bundle.getString("onbat"));
        allarme[3].setText(bundle.getString("lowbat"));
        allarme[4].setText(bundle.getString("depbat"));
        allarme[5].setText(bundle.getString("tembad"));
        allarme[6].setText(bundle.getString("inbad"));
        allarme[7].setText(bundle.getString("outbad"));
        allarme[8].setText(bundle.getString("outoverload"));
        allarme[9].setText(bundle.getString("onbpass"));
        allarme[10].setText(bundle.getString("bypbad"));
        allarme[11].setText(bundle.getString("outoffar"));
        allarme[12].setText(bundle.getString("upsoffar"));
        allarme[13].setText(bundle.getString("chfail"));
        allarme[14].setText(bundle.getString("upsoutf"));
        allarme[15].setText(bundle.getString("upssoff"));
        allarme[16].setText(bundle.getString("fanfal"));
        allarme[17].setText(bundle.getString("fusefal"));
        allarme[18].setText(bundle.getString("genfau"));
        allarme[19].setText(bundle.getString("diatestfal"));
        allarme[20].setText(bundle.getString("commlost"));
        allarme[21].setText(bundle.getString("awapow"));
        allarme[22].setText(bundle.getString("shutpen"));
        allarme[23].setText(bundle.getString("shuimm"));
        allarme[24].setText(bundle.getString("test"));
        new Thread(new Runnable() {

            public final void run() {
                do
                    try {
                        Thread.sleep(30L);
                        // One full cycle takes 51 ticks, roughly 1.5 s.
                        fase = fase + 10;
                        fase = fase % 510;
                        repaint();
                    } catch(Exception exception) {
                        exception.printStackTrace();
                    }
                while(true);
            }

        }).start();
    }

    /**
     * Flags are read at indexes 1 to 24, so the array needs at least 25 entries and flags[0] is
     * ignored; a change shows on the next repaint from the animation thread.
     */
    public final void setAlarmStates(boolean flags[]) {
        for (int i = 1; i < 25; i++) {
            if (flags[i]) {
                allarme[i].flashing = true;
            } else {
                allarme[i].flashing = false;
            }
        }

    }

    final class PulsingLabel extends JLabel {
        public boolean flashing;
        private AlarmPanel owner;

        PulsingLabel() {
            super();
            flashing = false;
            owner = AlarmPanel.this;
        }

        @Override
        public final void paint(Graphics g) {
            // Clears the cell with the current graphics colour before any gradient or text is
            // drawn.
            g.fillRect(0, 0, getWidth(), getHeight());
            // Half the text width, used to centre the text horizontally.
            int i = g.getFontMetrics().stringWidth(getText()) / 2;
            int j = owner.fase;
            // Folds the 0 to 500 phase into a rise and fall between 0 and 255, so it stays a valid
            // Color component; for example, phase 300 gives 510 - 300 = 210.
            if (owner.fase > 255) {
                j = 510 - owner.fase;
            }
            if (flashing) {
                Graphics2D g2d = (Graphics2D)g;
                // Fades from white at the top-left corner to the pulsing red 30 px diagonally in;
                // past that point the colour stays the pulsing red.
                GradientPaint gradientpaint = new GradientPaint(0.0F, 0.0F, Color.white, 30F, 30F, new Color(j, 0, 0));
                g2d.setPaint(gradientpaint);
                g2d.fillRoundRect(3, 3, getWidth() - 6, getHeight() - 6, 30, 30);
            }
            // Four black copies, one pixel left or right and one pixel above or below the final
            // text, form an outline around it.
            g.setColor(Color.black);
            g.drawString(getText(), getWidth() / 2 - i - 1, getHeight() / 2 + 3);
            g.drawString(getText(), getWidth() / 2 - i + 1, getHeight() / 2 + 3);
            g.drawString(getText(), getWidth() / 2 - i - 1, getHeight() / 2 + 5);
            g.drawString(getText(), getWidth() / 2 - i + 1, getHeight() / 2 + 5);
            if (flashing) {
                g.setColor(Color.white);
            } else {
                g.setColor(Color.DARK_GRAY);
            }
            g.drawString(getText(), getWidth() / 2 - i, getHeight() / 2 + 4);
        }
    }
}
