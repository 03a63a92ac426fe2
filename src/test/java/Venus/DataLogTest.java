/*
 * Tests the UPSnmp data log. setUp prepares one shared UPSnmp and poller for all the tests. Each
 * test opens the log with openLog(true, ...), writes records through writeLogRecord and closes it
 * with openLog(false, ...). The assertions take snmp.log to be a 200-byte header plus 20 bytes per
 * record. recordStopReplay then replays the file into chart windows and reads back the last value
 * of each series. closeCharts disposes those windows after each test, and removeLog deletes the
 * file once all tests are done.
 */
package Venus;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JLabel;

import org.jfree.chart.ChartFrame;
import org.jfree.chart.JFreeChart;
import org.jfree.data.xy.XYSeriesCollection;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.settings.DeviceNode;
import app.settings.SwingSupport;
import snmp.ManagedObject;
import snmp.UpsPoller;

/**
 * The data log: Record writes snmp.log, Stop closes it, Start replays it into charts.
 */
public class DataLogTest {

    static UPSnmp ups;

    @BeforeClass
    public static void setUp() {
        // what main does once the licence check has passed; the class's static initialiser has
        // already built the main window
        ups = SwingSupport.startAsMain();
        // mainManager is static, so another test class in the same JVM may already have set it; a
        // poller is made only when it is missing.
        if (UPSnmp.mainManager == null)
            UPSnmp.mainManager = new UpsPoller(ups);
        DeviceNode node = new DeviceNode("logged ups", "127.0.0.1", 16100, 0, null, null, 0, 0, 0, 0, 0, 0, "public", "private", 10);
        // The node's treeListener becomes the poller's current device; recordsWithNoDeviceSelected
        // clears it for its run and then puts it back.
        UPSnmp.mainManager.current = node.treeListener;
    }

    @AfterClass
    public static void removeLog() {
        new File("snmp.log").delete();
    }

    @After
    public void closeCharts() {
        // Disposing after each test keeps one test's chart windows out of the next test's frame
        // scan.
        for (Frame f : Frame.getFrames())
            if (f instanceof ChartFrame)
                f.dispose();
    }

    /** Records one reading of each kind, stops, replays, and reads the values back from the charts. */
    @Test
    public void recordStopReplay() throws Exception {
        // One value for each record id, 0 to 15. The assertions expect some charts to show these
        // in tenths: 545 reads back as 54.5 and 499 as 49.9.
        long[] values = { 545, 499, 229, 230, 231, 501, 220, 221, 222, 40, 41, 42, 225, 226, 227, 502 };
        UPSnmp.openLog(true, new JLabel(), 10);
        for (int id = 0; id < values.length; id++)
            ups.writeLogRecord(id, new Date(), values[id]);
        UPSnmp.openLog(false, null, 0);
        // 200 + 20 * 16 = 520 bytes.
        assertEquals(200 + 20 * values.length, new File("snmp.log").length());

        ups.plotLog();
        Map<String, XYSeriesCollection> charts = new HashMap<String, XYSeriesCollection>();
        for (Frame f : Frame.getFrames())
            if (f instanceof ChartFrame && f.isDisplayable()) {
                JFreeChart chart = ((ChartFrame) f).getChartPanel().getChart();
                charts.put(chart.getTitle().getText(), (XYSeriesCollection) chart.getXYPlot().getDataset());
            }
        ResourceBundle b = ResourceBundle.getBundle("i18n/ManagerBundle");
        // The 16 ids must land in eight charts. For the three-value groups the assertions read
        // series 2 as the last of the three; for example, ids 2 to 4 hold 229, 230 and 231, and
        // involt ends at 231.
        assertEquals(8, charts.size());
        assertEquals(54.5, last(charts.get(b.getString("batvolt")), 0), 0.001);
        assertEquals(49.9, last(charts.get(b.getString("infreq")), 0), 0.001);
        assertEquals(50.1, last(charts.get(b.getString("outfreq")), 0), 0.001);
        assertEquals(50.2, last(charts.get(b.getString("bypfreq")), 0), 0.001);
        assertEquals(231, last(charts.get(b.getString("involt")), 2), 0.001);
        assertEquals(222, last(charts.get(b.getString("outvolt")), 2), 0.001);
        assertEquals(42, last(charts.get(b.getString("Load")), 2), 0.001);
        XYSeriesCollection bypass = charts.get(b.getString("bypvolt"));
        // Bypass voltage is the chart the test checks for three series; series 1 and 2 should end
        // at 226 and 227.
        assertEquals(3, bypass.getSeriesCount());
        assertEquals(226, last(bypass, 1), 0.001);
        assertEquals(227, last(bypass, 2), 0.001);
    }

    /** A recording starts with its own records, not with what the previous one left in the buffer. */
    @Test
    public void nextRecordingStartsClean() throws Exception {
        UPSnmp.openLog(true, new JLabel(), 10);
        ups.writeLogRecord(0, new Date(), 111);
        ups.writeLogRecord(1, new Date(), 222);
        UPSnmp.openLog(false, null, 0);

        // The second recording must start fresh: the first record after the header has to be id 9
        // with value 50, not the 111 that the first recording wrote.
        UPSnmp.openLog(true, new JLabel(), 10);
        // exactly one full buffer of 240 records
        for (int i = 0; i < 240; i++)
            ups.writeLogRecord(9, new Date(), 50);
        UPSnmp.openLog(false, null, 0);

        assertEquals(200 + 240 * 20, new File("snmp.log").length());
        DataInputStream in = new DataInputStream(new FileInputStream("snmp.log"));
        try {
            // Each record is read here as an int id, a long that this test skips, and a long
            // value, which makes 4 + 8 + 8 = 20 bytes, the per-record size.
            in.skipBytes(200);
            assertEquals(9, in.readInt());
            in.readLong();
            assertEquals(50, in.readLong());
        } finally {
            in.close();
        }
    }

    /** Recording also starts while the poller has no device selected. */
    @Test
    public void recordsWithNoDeviceSelected() throws Exception {
        // The selection is kept and restored in finally, so later tests still have a current
        // device even if this one fails.
        ManagedObject selected = UPSnmp.mainManager.current;
        UPSnmp.mainManager.current = null;
        try {
            UPSnmp.openLog(true, new JLabel(), 10);
            ups.writeLogRecord(0, new Date(), 111);
            UPSnmp.openLog(false, null, 0);
        } finally {
            UPSnmp.mainManager.current = selected;
        }
        // The header plus one 20-byte record.
        assertEquals(200 + 20, new File("snmp.log").length());
    }

    /**
     * Y value of the last item of the series; an empty series gives index -1 and makes getY throw.
     */
    private static double last(XYSeriesCollection data, int series) {
        return data.getSeries(series).getY(data.getSeries(series).getItemCount() - 1).doubleValue();
    }
}
