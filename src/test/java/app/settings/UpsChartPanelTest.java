/*
 * Checks the chart tab of the shared main window, reached through the static UPSnmp frame and
 * poller. setUp takes the frame, runs startAsMain, installs a UpsPoller only if none exists yet,
 * and takes the first UpsChartPanel in the window. Each test builds a DeviceNode and makes it the
 * poller's current node through select. It then calls updateCharts, feeds readings through the
 * frame, or clicks a panel button on the event thread. restore puts back the account and hides
 * every ChartFrame, because the frame, the poller and the opened charts outlive each test.
 */
package app.settings;

import static app.settings.SwingSupport.button;
import static app.settings.SwingSupport.find;
import static app.settings.SwingSupport.startAsMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;

import org.jfree.chart.ChartFrame;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import Venus.UPSnmp;
import app.ui.UserAccount;
import snmp.UpsPoller;

/**
 * The live charts of the main window's chart tab.
 */
public class UpsChartPanelTest {

    static UpsManagerFrame frame;
    static UpsChartPanel charts;
    /**
     * Read when each test instance is built, before the test swaps the account, so restore can
     * write the earlier account back.
     */
    UserAccount user = UpsManagerFrame.account;

    @BeforeClass
    public static void setUp() {
        // the main window as UPSnmp's static initialiser builds it, then what main does after the
        // licence check
        frame = UPSnmp.mainFrame;
        UPSnmp ups = startAsMain();
        // An earlier class may already have installed a poller; that poller is kept.
        if (UPSnmp.mainManager == null)
            UPSnmp.mainManager = new UpsPoller(ups);
        charts = find(frame, UpsChartPanel.class).get(0);
    }

    @After
    public void restore() {
        UpsManagerFrame.account = user;
        // Hides the charts each test opened, so a later test's search for a visible ChartFrame
        // sees only its own.
        for (Frame f : Frame.getFrames())
            if (f instanceof ChartFrame)
                f.setVisible(false);
    }

    /** After a switch to an IRMS unit and back, "involt" and "Load" open the UPS charts again. */
    @Test
    public void chartsFollowNodeTypeSwitch() throws Exception {
        DeviceNode ups = node(10);
        select(ups);
        // updateCharts runs after each selection so the panel rebuilds for the node type current
        // at that moment. The sequence ends on the first node again, which is the case the asserts
        // check.
        charts.updateCharts();
        select(node(11));
        charts.updateCharts();
        select(ups);
        charts.updateCharts();

        UpsManagerFrame.account = new UserAccount("tester", "", true);
        ResourceBundle b = ResourceBundle.getBundle("i18n/ManagerBundle");
        // assertSame requires the chart's first series to be the node's own series1 object, not an
        // equal copy.
        assertSame(ups.series1, openedChart(b.getString("involt")).getSeries(0));
        assertSame(ups.series13, openedChart(b.getString("Load")).getSeries(0));
    }

    /** Three phase readings within one second each reach their series. */
    @Test
    public void phasesWithinOneSecond() {
        DeviceNode ups = node(10);
        // With phases at 4, the second and third voltages reach series6 and series7, as the
        // asserts expect.
        ups.phases = 4;
        select(ups);
        // Three calls fall within the same second. Each later call carries one more phase, and the
        // last value of series6 must be 232 and of series7 233.
        frame.setOutputVoltage(231, 0, 0);
        frame.setOutputVoltage(231, 232, 0);
        frame.setOutputVoltage(231, 232, 233);
        assertEquals(232, ups.series6.getValue(ups.series6.getItemCount() - 1).intValue());
        assertEquals(233, ups.series7.getValue(ups.series7.getItemCount() - 1).intValue());
    }

    /** Clear empties every series of the selected node, of either node type. */
    @Test
    public void clearEmptiesTheNodesSeries() throws Exception {
        DeviceNode ups = node(10);
        ups.phases = 4;
        select(ups);
        frame.setOutputVoltage(231, 232, 233);
        // One Second is shared by the directly added points, so the line, seriesArray and battery
        // series each hold an item before Clear.
        Second now = new Second();
        ups.lineASeries.add(now, 3);
        ups.seriesArray[7].add(now, 5);
        ups.batteryVoltageSeries.add(now, 54);
        assertTrue(ups.series6.getItemCount() > 0);
        final AbstractButton clear = button(charts, ResourceBundle.getBundle("i18n/ManagerBundle").getString("clear"));
        // invokeAndWait makes the click finish on the event thread before the counts are read.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                clear.doClick();
            }
        });
        for (TimeSeries series : new TimeSeries[] { ups.series5, ups.series6, ups.series7, ups.lineASeries,
                ups.seriesArray[7], ups.batteryVoltageSeries })
            assertEquals(0, series.getItemCount());
    }

    private static DeviceNode node(int type) {
        // Only the type and the name built from it vary; every node uses the same address, port
        // and communities.
        return new DeviceNode("charted " + type, "127.0.0.1", 16102, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", type);
    }

    private static void select(DeviceNode node) {
        // Selection is only the poller's current field set to the node's treeListener; no tree
        // event is fired.
        UPSnmp.mainManager.current = node.treeListener;
    }

    /**
     * Hides every chart frame and clicks in one event-thread task, so afterwards the one visible
     * ChartFrame is the one this click opened. Returns that frame's XY dataset, or null if no
     * chart became visible.
     */
    private static TimeSeriesCollection openedChart(String button) throws Exception {
        final AbstractButton view = button(charts, button);
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                for (Frame f : Frame.getFrames())
                    if (f instanceof ChartFrame)
                        f.setVisible(false);
                view.doClick();
            }
        });
        for (Frame f : Frame.getFrames())
            if (f instanceof ChartFrame && f.isVisible())
                return (TimeSeriesCollection) ((ChartFrame) f).getChartPanel().getChart().getXYPlot().getDataset();
        return null;
    }
}
