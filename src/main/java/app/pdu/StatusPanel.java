/*
 * Draws one unit's sensor readings as a 530 × 50 strip of tiles: door, smoke, humidity, shock, two
 * input voltages and two temperatures. Callers set the public fields and repaint. paint renders
 * everything into an off-screen image made in addNotify and copies it to the screen with one
 * drawImage. update calls paint directly, skipping the usual background clear. While active is
 * false the tiles are grey and carry no text.
 */
package app.pdu;

import app.layout.WindowUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

public final class StatusPanel extends Component implements MouseListener {
    /**
     * Created in addNotify, since createImage needs the component's screen peer; paint assumes
     * this has already happened.
     */
    private Image backBuffer;
    private Graphics bufferGraphics;
    public boolean active;
    public int vinA;
    public int vinB;
    public int temp1;
    public int temp2;
    public int humidity;
    public int shockLevel;
    public boolean doorOpen;
    public boolean smokeDetected;

    public final void mouseClicked(MouseEvent event) {
    }

    public final void mouseReleased(MouseEvent event) {
    }

    public final void mousePressed(MouseEvent event) {
        WindowUtils.isInside(event, 485, 15, 15, 15);
    }

    public final void mouseExited(MouseEvent event) {
    }

    public final void mouseEntered(MouseEvent event) {
    }

    @Override
    public final void update(Graphics g) {
        paint(g);
    }

    @Override
    public final void addNotify() {
        super.addNotify();
        this.backBuffer = createImage(530, 50);
        this.bufferGraphics = this.backBuffer.getGraphics();
    }

    @Override
    public final void paint(Graphics g) {
        // Tiles are grey while inactive and green while active. The door, smoke and shock tiles
        // turn red on their alarm, but only while active.
        Color defaultColor = new Color(150, 150, 150);
        if (this.active) {
            defaultColor = Color.green;
        }
        this.bufferGraphics.setColor(Color.black);
        this.bufferGraphics.fillRect(0, 0, 530, 50);
        // Small status square at the top right: dark green while inactive, bright green while
        // active.
        this.bufferGraphics.setColor(new Color(0, 100, 0));
        if (this.active) {
            this.bufferGraphics.setColor(Color.green);
        }
        this.bufferGraphics.fillRect(520, 5, 5, 5);
        this.bufferGraphics.setColor(defaultColor);
        if (this.active && this.doorOpen) {
            this.bufferGraphics.setColor(Color.red);
        }
        this.bufferGraphics.fillRect(20, 10, 70, 30);
        this.bufferGraphics.setColor(defaultColor);
        if (this.active && this.smokeDetected) {
            this.bufferGraphics.setColor(Color.red);
        }
        this.bufferGraphics.fillRect(100, 10, 70, 30);
        this.bufferGraphics.setColor(defaultColor);
        this.bufferGraphics.fillRect(180, 10, 70, 30);
        this.bufferGraphics.setColor(defaultColor);
        // Shock alarms at level 3 or above; a level of 2 still shows green with "No shock".
        if (this.active && this.shockLevel > 2) {
            this.bufferGraphics.setColor(Color.red);
        }
        this.bufferGraphics.fillRect(260, 10, 70, 30);
        this.bufferGraphics.setColor(defaultColor);
        // Four half-height tiles in a 2 × 2 grid hold the two voltages and the two temperatures.
        this.bufferGraphics.fillRect(340, 10, 75, 14);
        this.bufferGraphics.fillRect(425, 10, 75, 14);
        this.bufferGraphics.fillRect(340, 26, 75, 14);
        this.bufferGraphics.fillRect(425, 26, 75, 14);
        // Text is drawn only while active, in black over the tiles. Values appear as given, with
        // V, °C or % appended.
        if (this.active) {
            this.bufferGraphics.setColor(Color.black);
            this.bufferGraphics.setFont(new Font("Dialog", Font.PLAIN, 12));
            this.bufferGraphics.drawString("Door", 40, 22);
            if (this.doorOpen) {
                this.bufferGraphics.drawString("opened", 32, 35);
            } else {
                this.bufferGraphics.drawString("closed", 35, 35);
            }
            if (this.smokeDetected) {
                this.bufferGraphics.drawString("Smoke", 115, 30);
            } else {
                this.bufferGraphics.drawString("No smoke", 105, 30);
            }
            this.bufferGraphics.drawString("Wet " + this.humidity + "%", 195, 30);
            if (this.shockLevel > 2) {
                this.bufferGraphics.drawString("Shock", 278, 30);
            } else {
                this.bufferGraphics.drawString("No shock", 267, 30);
            }
            this.bufferGraphics.drawString("VinA " + this.vinA + "V", 345, 22);
            this.bufferGraphics.drawString("VinB " + this.vinB + "V", 345, 38);
            this.bufferGraphics.drawString("Temp1 " + this.temp1 + "°C", 428, 22);
            this.bufferGraphics.drawString("Temp2 " + this.temp2 + "°C", 428, 38);
        }
        g.drawImage(this.backBuffer, 0, 0, this);
    }
}
