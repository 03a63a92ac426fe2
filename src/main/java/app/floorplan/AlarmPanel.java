package app.floorplan;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Grid of 24 alarm labels that pulse red while their alarm is active, driven by a shared phase
 * counter.
 */
public final class AlarmPanel extends JPanel {
    private ResourceBundle numeri = ResourceBundle.getBundle("i18n/ManagerBundle");
    private PulsingLabel allarme[];
    int fase;

    public AlarmPanel() {
        setLayout(new GridLayout(6, 4));
        // Index 0 is never filled; alarms use indices 1 to 24 so they match the positions in the
        // flags passed to setAlarmStates.
        allarme = new PulsingLabel[25];
        for (int i = 1; i < 25; i++) {
            allarme[i] = new PulsingLabel();
            add(allarme[i]);
        }

        allarme[1].setText(numeri.getString("batbad"));
        allarme[2].setText(numeri.getString("onbat"));
        allarme[3].setText(numeri.getString("lowbat"));
        allarme[4].setText(numeri.getString("depbat"));
        allarme[5].setText(numeri.getString("tembad"));
        allarme[6].setText(numeri.getString("inbad"));
        allarme[7].setText(numeri.getString("outbad"));
        allarme[8].setText(numeri.getString("outoverload"));
        allarme[9].setText(numeri.getString("onbpass"));
        allarme[10].setText(numeri.getString("bypbad"));
        allarme[11].setText(numeri.getString("outoffar"));
        allarme[12].setText(numeri.getString("upsoffar"));
        allarme[13].setText(numeri.getString("chfail"));
        allarme[14].setText(numeri.getString("upsoutf"));
        allarme[15].setText(numeri.getString("upssoff"));
        allarme[16].setText(numeri.getString("fanfal"));
        allarme[17].setText(numeri.getString("fusefal"));
        allarme[18].setText(numeri.getString("genfau"));
        allarme[19].setText(numeri.getString("diatestfal"));
        allarme[20].setText(numeri.getString("commlost"));
        allarme[21].setText(numeri.getString("awapow"));
        allarme[22].setText(numeri.getString("shutpen"));
        allarme[23].setText(numeri.getString("shuimm"));
        allarme[24].setText(numeri.getString("test"));
        Thread thread;
        (thread = new Thread(new Runnable() {

            public final void run() {
                do
                    try {
                        Thread.sleep(30L);
                        fase = fase + 10;
                        // The phase cycles 0, 10, ... 500 and back to 0, one ramp up and one down
                        // per 51 steps.
                        fase = fase % 510;
                        repaint();
                    } catch(Exception exception) {
                        exception.printStackTrace();
                    }
                while(true);
            }

        })).start();
    }

    /**
     * The array must hold at least 25 entries; element 0 is ignored.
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
            g.fillRect(0, 0, getWidth(), getHeight());
            int i = g.getFontMetrics().stringWidth(getText()) / 2;
            int j = owner.fase;
            // Folds the 0-509 phase into a 0-255 triangle wave, e.g. 300 becomes 210, usable as a
            // colour component.
            if (owner.fase > 255) {
                j = 510 - owner.fase;
            }
            if (flashing) {
                Graphics2D g2d = (Graphics2D)g;
                GradientPaint gradientpaint = new GradientPaint(0.0F, 0.0F, Color.white, 30F, 30F, new Color(j, 0, 0));
                g2d.setPaint(gradientpaint);
                g2d.fillRoundRect(3, 3, getWidth() - 6, getHeight() - 6, 30, 30);
            }
            g.setColor(Color.black);
            // Four offset copies in black form an outline behind the centred text drawn last.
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
