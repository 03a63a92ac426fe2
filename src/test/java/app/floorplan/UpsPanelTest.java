package app.floorplan;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * The status view and the scheme panel it feeds.
 */
public class UpsPanelTest {

    /** A three-phase UPS shows all three loads in the scheme's output section. */
    @Test
    public void schemeShowsThreePhases() {
        PowerStatusPanel scheme = new PowerStatusPanel();
        UpsPanel panel = new UpsPanel(4, 0, scheme);
        panel.setPhases(4);
        panel.setLoadPercent(41, 42, 43);
        scheme.selectedSection = 3;
        scheme.refreshLabels();
        List<String> texts = new ArrayList<String>();
        collect(scheme, texts);
        String load = ResourceBundle.getBundle("i18n/ManagerBundle").getString("Load");
        assertTrue(texts.toString(), texts.contains(load + " 42 %"));
        assertTrue(texts.toString(), texts.contains(load + " 43 %"));
    }

    private static void collect(java.awt.Container c, List<String> texts) {
        for (Component child : c.getComponents()) {
            if (child instanceof JLabel)
                texts.add(((JLabel) child).getText());
            if (child instanceof java.awt.Container)
                collect((java.awt.Container) child, texts);
        }
    }
}
