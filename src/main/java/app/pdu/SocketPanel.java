/*
 * Draws one relay unit's readings and one socket's four control buttons, and turns clicks on those
 * buttons into confirmed state changes on the frame. paint reads the unit from the frame's units
 * array, draws everything into a 200 by 470 off-screen image and copies it to the screen in one
 * call. The frame is reached through four getParent calls, so the component must sit exactly that
 * deep inside an IrmsToolsFrame or the cast fails. The off-screen image is only made in addNotify,
 * so painting works only after the component has been added to a displayable hierarchy.
 */
package app.pdu;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JOptionPane;

import app.layout.WindowUtils;

public final class SocketPanel extends Component
    implements MouseListener
{

    /**
     * Null until addNotify creates them.
     */
    private Image buffer;
    private Graphics bufferGraphics;
    /**
     * Static, so all panels share one button image and each new panel's constructor replaces it
     * for every panel.
     */
    private static Image buttonImage;
    public int unitIndex;
    public int socketIndex;

    public SocketPanel(int unitIndex, int socketIndex, Image image)
    {
        this.unitIndex = unitIndex;
        this.socketIndex = socketIndex;
        buttonImage = image;
        addMouseListener(this);
    }

    @Override
    public final void update(Graphics g)
    {
        // Skips the default background clear, since paint covers the whole 200 by 470 area anyway.
        paint(g);
    }

    @Override
    public final void addNotify()
    {
        super.addNotify();
        // createImage needs a displayable component, which is why the buffer is made only after
        // super.addNotify.
        buffer = createImage(200, 470);
        bufferGraphics = buffer.getGraphics();
    }

    public final void mouseClicked(MouseEvent mouseevent)
    {
        // The four tests match the buttons paint draws at y 400 and x 16, 60, 104 and 148; the
        // action codes are 0 off, 1 line A, 2 line B, 3 reset.
        if(WindowUtils.isInside(mouseevent, 16, 400, 36, 40))
            confirmAction(0);
        if(WindowUtils.isInside(mouseevent, 60, 400, 36, 40))
            confirmAction(1);
        if(WindowUtils.isInside(mouseevent, 104, 400, 36, 40))
            confirmAction(2);
        if(WindowUtils.isInside(mouseevent, 148, 400, 36, 40))
            confirmAction(3);
        getParent().getParent().getParent().getParent();
    }

    private void confirmAction(int action) {
        String actionText;
        // The text shows a one-based socket number, so socketIndex 0 reads as socket 1; any code
        // outside 1 to 3 is described as off, while the code itself is passed on unchanged.
        switch (action) {
            case 1:
                actionText = "socket " + (socketIndex + 1) + " on line A";
                break;
            case 2:
                actionText = "socket " + (socketIndex + 1) + " on line B";
                break;
            case 3:
                actionText = "socket " + (socketIndex + 1) + " reset";
                break;
            default:
                actionText = "socket " + (socketIndex + 1) + " off";
                break;
        }
        IrmsToolsFrame frame = (IrmsToolsFrame)
                getParent().getParent().getParent().getParent();
        // Only a Yes answer passes the action to the frame; No or closing the dialog drops it.
        if (JOptionPane.showConfirmDialog(
                null,
                "Please confirm " + actionText,
                "IRMSTools",
                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            frame.onStateChanged(unitIndex, socketIndex, action);
        }
    }

    public final void mousePressed(MouseEvent mouseevent)
    {
    }

    public final void mouseReleased(MouseEvent mouseevent)
    {
    }

    public final void mouseExited(MouseEvent mouseevent)
    {
    }

    public final void mouseEntered(MouseEvent mouseevent)
    {
    }

    @Override
    public final void paint(Graphics g) {
        IrmsToolsFrame frame = (IrmsToolsFrame)
                getParent().getParent().getParent().getParent();
        ConfigStore unit = frame.units[unitIndex];

        bufferGraphics.setColor(Color.black);
        bufferGraphics.setFont(new Font("Dialog", Font.PLAIN, 15));
        // Filling the whole buffer first means nothing from the previous paint survives.
        bufferGraphics.fillRect(0, 0, 200, 470);

        bufferGraphics.setColor(Color.yellow);
        bufferGraphics.drawString("IRMS " + unitIndex, 80, 30);
        bufferGraphics.drawString(unit.name, 40, 50);

        bufferGraphics.setColor(Color.white);
        bufferGraphics.drawLine(25, 95, 175, 95);

        bufferGraphics.setColor(new Color(0, 230, 0));
        bufferGraphics.fillRect(10, 180, 180, 90);

        bufferGraphics.setFont(new Font("Dialog", Font.PLAIN, 12));
        bufferGraphics.drawString("VinA: " + unit.voltageA + " V", 10, 140);
        bufferGraphics.setColor(new Color(150, 150, 240));
        bufferGraphics.drawString("VinB: " + unit.voltageB + " V", 110, 140);

        bufferGraphics.setColor(new Color(0, 60, 0));
        bufferGraphics.drawString("Iout1: " + frame.units[unitIndex].outputs[0].current + " A", 20, 200);
        bufferGraphics.drawString("Iout2: " + frame.units[unitIndex].outputs[1].current + " A", 20, 220);
        bufferGraphics.drawString("Iout3: " + frame.units[unitIndex].outputs[2].current + " A", 20, 240);
        bufferGraphics.drawString("Iout4: " + frame.units[unitIndex].outputs[3].current + " A", 20, 260);
        bufferGraphics.drawString("Iout5: " + frame.units[unitIndex].outputs[4].current + " A", 110, 200);
        bufferGraphics.drawString("Iout6: " + frame.units[unitIndex].outputs[5].current + " A", 110, 220);
        bufferGraphics.drawString("Iout7: " + frame.units[unitIndex].outputs[6].current + " A", 110, 240);
        bufferGraphics.drawString("Iout8: " + frame.units[unitIndex].outputs[7].current + " A", 110, 260);

        bufferGraphics.setColor(Color.yellow);
        bufferGraphics.setFont(new Font("Dialog", Font.PLAIN, 15));
        bufferGraphics.drawString("Socket " + (socketIndex + 1), 80, 370);

        // Each setColor here serves the button image drawn after it and also the next button's
        // fill and label: green fills In A, blue In B, yellow the reset button. Moving one call
        // shifts the colors of two buttons.
        bufferGraphics.setColor(new Color(150, 150, 150));
        bufferGraphics.fillRect(16, 400, 36, 24);
        bufferGraphics.drawString("Off", 21, 445);

        bufferGraphics.setColor(new Color(0, 240, 0));
        bufferGraphics.drawImage(buttonImage, 16, 400, this);

        bufferGraphics.fillRect(60, 400, 36, 24);
        bufferGraphics.drawString("In A", 65, 445);

        bufferGraphics.setColor(new Color(150, 150, 240));
        bufferGraphics.drawImage(buttonImage, 60, 400, this);

        bufferGraphics.fillRect(104, 400, 36, 24);
        bufferGraphics.drawString("In B", 109, 445);

        bufferGraphics.setColor(new Color(255, 255, 0));
        bufferGraphics.drawImage(buttonImage, 104, 400, this);

        bufferGraphics.fillRect(148, 400, 36, 24);
        bufferGraphics.drawString("Rst", 153, 445);

        bufferGraphics.drawImage(buttonImage, 148, 400, this);
        // Line A sine wave, shifted by the unit's phase angle
        if (!unit.blackoutA) {
            bufferGraphics.setColor(new Color(0, 240, 0));
            for (int x = 25; x < 176; x++) {
                // The phase in degrees becomes radians and is added to x / 15, so the curve is
                // sin(x / 15 + phase) with amplitude 30 around y 95; a phase of 90 degrees shifts
                // the A wave a quarter period against B.
                int y = 95 + (int)(Math.sin(
                    (Math.toRadians(unit.phaseShift) * 15.0 + x) / 15.0) * 30.0);
                bufferGraphics.drawLine(x, y, x, y);
            }
        }

        if (!unit.blackoutB) {
            bufferGraphics.setColor(new Color(150, 150, 240));
            for (int x = 25; x < 176; x++) {
                // Line B is drawn unshifted as the reference wave.
                int y = 95 + (int)(Math.sin(x / 15.0) * 30.0);
                bufferGraphics.drawLine(x, y, x, y);
            }
        }

        bufferGraphics.setColor(Color.black);
        bufferGraphics.fillRect(0, 70, 25, 50);
        bufferGraphics.fillRect(175, 70, 25, 50);

        // Copies the finished buffer to the screen in one call.
        g.drawImage(buffer, 0, 0, this);
    }
}
