/*
 * Checks a ConfigStore unit by itself, outside any window. It paints the unit into a 500×100 image
 * and samples exact pixels, checks the two byte masks built from outlet states, and checks when
 * isAlarmActive turns on as line state, per-outlet current limits and temperature change.
 */
package app.pdu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The IRMS unit component: what it draws from the outlet states, currents, labels and status its
 * callers give it, and the rules the serial commands and the alarms take from it.
 */
public class ConfigStoreTest {

    /**
     * Sets the size before painting so the layout matches the 500×100 image.
     */
    private static BufferedImage draw(ConfigStore unit) {
        BufferedImage image = new BufferedImage(500, 100, BufferedImage.TYPE_INT_RGB);
        unit.setSize(500, 100);
        Graphics g = image.getGraphics();
        unit.paint(g);
        g.dispose();
        return image;
    }

    /**
     * Looks for an exact RGB match anywhere in the rectangle; x1 and y1 are exclusive.
     */
    private static boolean has(BufferedImage image, Color color, int x0, int y0, int x1, int y1) {
        for (int x = x0; x < x1; x++) {
            for (int y = y0; y < y1; y++) {
                if (image.getRGB(x, y) == color.getRGB()) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void drawsOutletsAndStatusFromCallers() {
        ConfigStore unit = new ConfigStore(3);
        // setChannel takes outlet index, state and current: outlet 0 on line A (1), outlet 1 on
        // line B (2), outlet 2 left unset, and outlet 3 on line A at 12 A.
        unit.setChannel(0, 1, 2.5f);
        unit.setChannel(1, 2, 0.5f);
        unit.setChannel(3, 1, 12f);
        unit.outputs[0].label = "Server";
        ResponseHandler.setLineState(unit, 1);
        unit.updateStatus(true);
        BufferedImage image = draw(unit);
        // Outlet 0 is drawn green for line A, outlet 1 light blue for line B and outlet 2 grey;
        // the sample points are 60 px apart.
        assertEquals(new Color(0, 240, 0).getRGB(), image.getRGB(60, 40));
        assertEquals(new Color(150, 150, 240).getRGB(), image.getRGB(120, 40));
        assertEquals(new Color(150, 150, 150).getRGB(), image.getRGB(180, 40));
        // outlet 4 draws 12 A over its 10 A limit with a red frame
        assertEquals(Color.red.getRGB(), image.getRGB(189, 40));
        assertTrue("label", has(image, Color.lightGray, 10, 66, 64, 78));
        assertTrue("status Blackout A", has(image, Color.red, 10, 83, 120, 96));
        // No red in the upper right, so red appears only for the outlet over its limit and for the
        // status line.
        assertFalse(has(image, Color.red, 250, 19, 500, 64));
    }

    @Test
    public void controlMasksFollowOutletStates() {
        ConfigStore unit = new ConfigStore(0);
        // States 0, 1 and 2 are off, line A and line B, and bit i stands for outlet i: indexes 0,
        // 3 and 7 are off, giving 1+8+128 = 0x89, and indexes 2 and 5 are on line B, giving 4+32 =
        // 0x24.
        int[] states = {0, 1, 2, 0, 1, 2, 1, 0};
        for (int i = 0; i < 8; i++) {
            unit.setChannel(i, states[i], 0f);
        }
        // first mask: outlets off, second mask: outlets on line B
        assertEquals((byte) 0x89, unit.getOnCode());
        assertEquals((byte) 0x24, unit.getOffCode());
    }

    @Test
    public void alarmFollowsLineStateThresholdsAndTemperature() {
        // ampereThresholds is static and shared with other tests, so it is saved here and restored
        // in finally.
        int[] saved = ConfigStore.ampereThresholds;
        try {
            // Outlet 5 gets a 3 A limit, the others 10 A.
            ConfigStore.ampereThresholds = new int[] {10, 10, 10, 10, 10, 3, 10, 10};
            ConfigStore unit = new ConfigStore(0);
            assertFalse(unit.isAlarmActive());
            ResponseHandler.setLineState(unit, 2);
            assertTrue(unit.isAlarmActive());
            assertEquals("Blackout B", unit.statusText);
            ResponseHandler.setLineState(unit, 0);
            // 3 A equals the limit and raises no alarm, while 3.5 A is above it and does, so the
            // check is strictly greater than.
            unit.setChannel(5, 1, 3f);
            assertFalse(unit.isAlarmActive());
            unit.setChannel(5, 1, 3.5f);
            assertTrue(unit.isAlarmActive());
            unit.setChannel(5, 1, 0f);
            // With every current back at zero, an over-temperature channel alone is enough for an
            // alarm.
            unit.overTempChannel = 6;
            assertTrue(unit.isAlarmActive());
        } finally {
            ConfigStore.ampereThresholds = saved;
        }
    }
}
