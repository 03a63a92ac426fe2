// Stand-in for org.jvnet.substance.SubstanceLookAndFeel (Substance look and feel): Metal with the colour of the chosen Substance theme.
package org.jvnet.substance;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * A Metal look and feel whose primary colours follow the theme set with
 * {@link #setCurrentTheme(String)}.
 */
public class SubstanceLookAndFeel extends MetalLookAndFeel {

    private static final Map<String, Color> THEME_COLORS = new HashMap<String, Color>();

    static {
        THEME_COLORS.put("Aqua", new Color(0x3C9FD8));
        THEME_COLORS.put("BarbyPink", new Color(0xE0609A));
        THEME_COLORS.put("BottleGreen", new Color(0x2E8B57));
        THEME_COLORS.put("Brown", new Color(0x8B5A2B));
        THEME_COLORS.put("LightAqua", new Color(0x7EC8E3));
        THEME_COLORS.put("LimeGreen", new Color(0x6CBF2A));
        THEME_COLORS.put("Orange", new Color(0xF08A24));
        THEME_COLORS.put("Purple", new Color(0x7E4FA8));
        THEME_COLORS.put("Raspberry", new Color(0xC2185B));
        THEME_COLORS.put("SunGlare", new Color(0xE8C33A));
        THEME_COLORS.put("Sunset", new Color(0xE0623A));
        THEME_COLORS.put("Olive", new Color(0x808A3A));
        THEME_COLORS.put("Sepia", new Color(0xA2825A));
        THEME_COLORS.put("SteelBlue", new Color(0x4682B4));
        THEME_COLORS.put("Terracotta", new Color(0xC0583A));
        THEME_COLORS.put("Ebony", new Color(0x4A4A52));
        THEME_COLORS.put("DarkViolet", new Color(0x6A2C91));
        THEME_COLORS.put("Charcoal", new Color(0x5A5F66));
    }

    /**
     * Chooses the theme by its class name, for example
     * "org.jvnet.substance.theme.SubstanceSteelBlueTheme". It takes effect when the look and
     * feel is next installed.
     *
     * @return false when the theme is not known
     */
    public static boolean setCurrentTheme(String themeClassName) {
        String name = themeClassName.substring(themeClassName.lastIndexOf('.') + 1);
        if (name.startsWith("Substance") && name.endsWith("Theme")) {
            name = name.substring("Substance".length(), name.length() - "Theme".length());
        }
        // Only the theme names in this table are recognised, and a theme sets only Metal's three
        // primary colours: a darker shade, the colour itself and a brighter shade. Substance
        // itself loads the named theme class and takes all of its colours from that class.
        final Color color = THEME_COLORS.get(name);
        if (color == null) {
            return false;
        }
        MetalLookAndFeel.setCurrentTheme(new DefaultMetalTheme() {
            @Override
            public String getName() {
                return "Substance";
            }

            @Override
            protected ColorUIResource getPrimary1() {
                return new ColorUIResource(color.darker());
            }

            @Override
            protected ColorUIResource getPrimary2() {
                return new ColorUIResource(color);
            }

            @Override
            protected ColorUIResource getPrimary3() {
                return new ColorUIResource(color.brighter());
            }
        });
        return true;
    }

    @Override
    public String getName() {
        return "Substance";
    }

    @Override
    public String getID() {
        return "Substance";
    }

    @Override
    public String getDescription() {
        return "Metal coloured by the Substance theme";
    }
}
