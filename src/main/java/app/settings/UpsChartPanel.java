/*
 * Builds a Swing panel that opens JFreeChart time-series windows for the selected UPSnmp node,
 * chooses a fixed or dynamic record range, and starts, stops and replays a log. The constructor
 * lays out three absolutely positioned sub-panels and wires each button to an anonymous handler
 * that reads the panel's fields, UPSnmp.getSelectedNode() and the static UpsManagerFrame.account
 * when clicked. updateCharts must run for the selected node before the view buttons have frames to
 * show: it builds each chart once and on later calls only swaps the node's series into the
 * existing collection, so the chart windows stay the same objects. The clear and start buttons
 * empty the selected node's series through clearSeries, and setControlsEnabled toggles the six
 * view buttons whose charts exist only for node type 10.
 */
package app.settings;

import Venus.UPSnmp;

import app.config.ThemedFrame;
import app.layout.WindowUtils;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.border.TitledBorder;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartFrame;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Holds no node of its own: every handler and updateCharts read UPSnmp.getSelectedNode() at the
 * moment they run, so changing the selected node changes which series are cleared, recorded or
 * charted without rebuilding the panel.
 */
public final class UpsChartPanel extends JPanel {
    /**
     * Only the start button uses this reference, calling plotLog on it after the selected node's
     * series have been cleared.
     */
    UPSnmp ups;
    /**
     * inputVoltFrame and loadFrame are reassigned on every updateCharts call to the ups or alt
     * frame of the selected node type; the other six frames are assigned only in the node-type-10
     * branch and stay null until that branch first runs.
     */
    private ChartFrame inputVoltFrame;
    private ChartFrame inputFreqFrame;
    private ChartFrame outputVoltFrame;
    private ChartFrame outputFreqFrame;
    private ChartFrame bypassVoltFrame;
    private ChartFrame bypassFreqFrame;
    private ChartFrame loadFrame;
    private ChartFrame batteryVoltFrame;
    // the input voltage and load frames of each node type
    private ChartFrame upsVoltFrame;
    private ChartFrame upsLoadFrame;
    private ChartFrame altVoltFrame;
    private ChartFrame altLoadFrame;

    /**
     * Scratch reference overwritten by each chart built in updateCharts; once all charts are built
     * it holds whichever was created last, and no other member of this class reads it.
     */
    private JFreeChart chart;
    /**
     * Each collection is null until updateCharts first builds its chart; from then on the chart
     * keeps this same collection, and later calls empty it with removeAllSeries and add the
     * selected node's series, so an already open window switches to the new node's data.
     */
    private TimeSeriesCollection inputVoltData;
    private TimeSeriesCollection inputFreqData;
    private TimeSeriesCollection outputVoltData;
    private TimeSeriesCollection outputFreqData;
    private TimeSeriesCollection bypassVoltData;
    private TimeSeriesCollection bypassFreqData;
    private TimeSeriesCollection loadData;
    private TimeSeriesCollection batteryVoltData;
    /**
     * Used only when the selected node type is not 10: altVoltData holds lineASeries and
     * lineBSeries, altLoadData every entry of seriesArray.
     */
    private TimeSeriesCollection altVoltData;
    private TimeSeriesCollection altLoadData;

    /**
     * The clear button empties both series sets of the selected node, whichever type it is, and
     * needs no account right.
     */
    private JButton clearButton = new JButton();
    private JButton batteryVoltButton = new JButton();
    private JButton loadButton = new JButton();
    private JButton bypassFreqButton = new JButton();
    private JButton bypassVoltButton = new JButton();
    private JButton outputFreqButton = new JButton();
    private JButton outputVoltButton = new JButton();
    private JButton inputFreqButton = new JButton();
    private JButton inputVoltButton = new JButton();
    private JButton startButton = new JButton();
    private JButton stopButton = new JButton();
    private JButton recordButton = new JButton();
    /**
     * Passed to UPSnmp.openLog when recording starts; it sits in the file panel at x 130, beside
     * the record button.
     */
    public JLabel logLabel = new JLabel();
    /**
     * The constructor limits the slider to 10..100, and updateSliderEnabled enables it only while
     * fixedRangeButton is selected.
     */
    public JSlider rangeSlider = new JSlider();
    /**
     * Holds the two range radio buttons, so selecting one deselects the other.
     */
    private ButtonGroup rangeGroup = new ButtonGroup();
    public JRadioButton fixedRangeButton;
    private JRadioButton dynamicRangeButton = new JRadioButton();

    /**
     * Builds the sub-panels in order: view buttons on the left at x 20, record-range controls at
     * the top right and log file controls below them, both at x 200, then syncs the slider with
     * the initially selected range button.
     */
    public UpsChartPanel() {

        final JPanel viewPanel = new JPanel();
        // With a null layout the panel ignores preferred sizes and each child appears only where
        // its setBounds puts it; a child added without bounds keeps a zero size and stays
        // invisible.
        viewPanel.setLayout(null);
        // ResourceBundle.getBundle throws MissingResourceException when the bundle or a key is
        // absent; the same bundle is looked up again for every label in this class.
        viewPanel.setBorder(new TitledBorder(ResourceBundle.getBundle("i18n/ManagerBundle").getString("view")));
        viewPanel.setBounds(20, 30, 160, 390);

        // The panel itself is also absolutely positioned, so its three sub-panels rely on their
        // setBounds calls: the view panel is 160 wide at x 20, the other two 330 wide at x 200.
        this.setLayout(null);

        this.add(viewPanel);

        inputVoltButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("involt"));
        inputVoltButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                getParent().getParent().getParent().getParent().getParent();
                // Each view button checks the viewing right when it is clicked, not when the panel
                // is built, so a change to account takes effect without rebuilding the panel.
                if (UpsManagerFrame.account.canViewCharts) {
                    // pack sizes the frame to its chart before centering, so centerWindow works
                    // with the final size; the same frame object is shown on every click rather
                    // than recreated.
                    inputVoltFrame.pack();
                    WindowUtils.centerWindow(inputVoltFrame, 400, 200);
                    inputVoltFrame.setVisible(true);
                } else {
                    // The parent is this panel, so the dialog appears over it; only the message
                    // comes from the bundle, the title is fixed text.
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        viewPanel.add(inputVoltButton);
        // Buttons step down the view panel by 40 pixels, from y 30 to y 350 for the clear button;
        // that last one ends at 376, inside the panel's 390-pixel height.
        inputVoltButton.setBounds(10, 30, 140, 26);

        inputFreqButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("infreq"));
        inputFreqButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                getParent().getParent().getParent().getParent().getParent();
                if (UpsManagerFrame.account.canViewCharts) {
                    // inputFreqFrame is assigned only when updateCharts runs for a node of type
                    // 10, so this button depends on that branch having run.
                    inputFreqFrame.pack();
                    WindowUtils.centerWindow(inputFreqFrame, 400, 200);
                    inputFreqFrame.setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        viewPanel.add(inputFreqButton);
        inputFreqButton.setBounds(10, 70, 140, 26);

        outputVoltButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("outvolt"));
        outputVoltButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                getParent().getParent().getParent().getParent().getParent();
                if (UpsManagerFrame.account.canViewCharts) {
                    // outputVoltFrame is built only in the type-10 branch of updateCharts, like
                    // the other frequency, bypass and battery frames.
                    outputVoltFrame.pack();
                    WindowUtils.centerWindow(outputVoltFrame, 400, 200);
                    outputVoltFrame.setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        viewPanel.add(outputVoltButton);
        outputVoltButton.setBounds(10, 110, 140, 26);

        outputFreqButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("outfreq"));
        outputFreqButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                getParent().getParent().getParent().getParent().getParent();
                if (UpsManagerFrame.account.canViewCharts) {
                    outputFreqFrame.pack();
                    WindowUtils.centerWindow(outputFreqFrame, 400, 200);
                    outputFreqFrame.setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        viewPanel.add(outputFreqButton);
        outputFreqButton.setBounds(10, 150, 140, 26);

        bypassVoltButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("bypvolt"));
        bypassVoltButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                getParent().getParent().getParent().getParent().getParent();
                if (UpsManagerFrame.account.canViewCharts) {
                    // bypassVoltFrame shows series9 to series11 of whichever type-10 node
                    // updateCharts last saw.
                    bypassVoltFrame.pack();
                    WindowUtils.centerWindow(bypassVoltFrame, 400, 200);
                    bypassVoltFrame.setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        viewPanel.add(bypassVoltButton);
        bypassVoltButton.setBounds(10, 190, 140, 26);

        bypassFreqButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("bypfreq"));
        bypassFreqButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                getParent().getParent().getParent().getParent().getParent();
                if (UpsManagerFrame.account.canViewCharts) {
                    // bypassFreqFrame holds the single-series chart built from series12.
                    bypassFreqFrame.pack();
                    WindowUtils.centerWindow(bypassFreqFrame, 400, 200);
                    bypassFreqFrame.setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        viewPanel.add(bypassFreqButton);
        bypassFreqButton.setBounds(10, 230, 140, 26);

        loadButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("Load"));
        loadButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                getParent().getParent().getParent().getParent().getParent();
                if (UpsManagerFrame.account.canViewCharts) {
                    // loadFrame points to upsLoadFrame or altLoadFrame, depending on the node type
                    // seen by the last updateCharts call.
                    loadFrame.pack();
                    WindowUtils.centerWindow(loadFrame, 400, 200);
                    loadFrame.setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        viewPanel.add(loadButton);
        loadButton.setBounds(10, 270, 140, 26);

        batteryVoltButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("batvolt"));
        batteryVoltButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                getParent().getParent().getParent().getParent().getParent();
                if (UpsManagerFrame.account.canViewCharts) {
                    // batteryVoltFrame is the only chart left on auto-range, so its window scales
                    // to the battery series' own values.
                    batteryVoltFrame.pack();
                    WindowUtils.centerWindow(batteryVoltFrame, 400, 200);
                    batteryVoltFrame.setVisible(true);
                } else {
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }

            }
        });
        viewPanel.add(batteryVoltButton);
        batteryVoltButton.setBounds(10, 310, 140, 26);

        clearButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("clear"));
        clearButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // Clears both the type-10 series and the alt series whatever the node type;
                // clearSeries dereferences each series, so every one of these fields must be
                // non-null on the selected node or a NullPointerException stops the clearing
                // partway.
                clearSeries(UPSnmp.getSelectedNode().lineASeries);
                clearSeries(UPSnmp.getSelectedNode().lineBSeries);
                // Clears every entry of seriesArray, however many there are; with an empty array
                // the loop does nothing.
                for (int i = 0; i < UPSnmp.getSelectedNode().seriesArray.length; i++) {
                    clearSeries(UPSnmp.getSelectedNode().seriesArray[i]);
                }
                clearSeries(UPSnmp.getSelectedNode().series1);
                clearSeries(UPSnmp.getSelectedNode().series2);
                clearSeries(UPSnmp.getSelectedNode().series3);
                clearSeries(UPSnmp.getSelectedNode().series4);
                clearSeries(UPSnmp.getSelectedNode().series5);
                clearSeries(UPSnmp.getSelectedNode().series6);
                clearSeries(UPSnmp.getSelectedNode().series7);
                clearSeries(UPSnmp.getSelectedNode().series8);
                clearSeries(UPSnmp.getSelectedNode().series9);
                clearSeries(UPSnmp.getSelectedNode().series10);
                clearSeries(UPSnmp.getSelectedNode().series11);
                clearSeries(UPSnmp.getSelectedNode().series12);
                clearSeries(UPSnmp.getSelectedNode().series13);
                clearSeries(UPSnmp.getSelectedNode().series14);
                clearSeries(UPSnmp.getSelectedNode().series15);
                // Charts attached to these series through updateCharts' collections stay attached
                // and simply show no points until new data arrives.
                clearSeries(UPSnmp.getSelectedNode().batteryVoltageSeries);
            }
        });
        viewPanel.add(clearButton);
        clearButton.setBounds(10, 350, 140, 26);

        final JPanel recordPanel = new JPanel();
        // Null layout again, so the two radio buttons and the slider are placed only by their
        // setBounds calls.
        recordPanel.setLayout(null);
        recordPanel.setBorder(new TitledBorder(ResourceBundle.getBundle("i18n/ManagerBundle").getString("recordlength")));
        recordPanel.setBounds(200, 30, 330, 200);

        this.add(recordPanel);
        // Selecting either range button calls updateSliderEnabled; this listener is attached
        // before fixedRangeButton exists, which works because it only runs on a later click, after
        // the constructor has assigned that field.
        dynamicRangeButton.setText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("rangeDyn"));
        rangeGroup.add(dynamicRangeButton);
        recordPanel.add(dynamicRangeButton);
        dynamicRangeButton.setBounds(10, 30, 200, 24);
        dynamicRangeButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                updateSliderEnabled();
            }
        });
        // Created selected and then added to the group; ButtonGroup.add keeps an already selected
        // button as the group's selection, so the fixed range starts chosen.
        fixedRangeButton = new JRadioButton(ResourceBundle.getBundle("i18n/ManagerBundle").getString("rangeFix"), true);
        fixedRangeButton.setSelected(true);
        rangeGroup.add(fixedRangeButton);
        fixedRangeButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                updateSliderEnabled();
            }
        });
        recordPanel.add(fixedRangeButton);
        fixedRangeButton.setBounds(10, 70, 204, 24);
        // JSlider starts at 0..100 with value 50, so setting the maximum to 100 and the minimum to
        // 10 leaves the value at 50; with ticks every 10 and snapping, the user can only land on
        // 10, 20, and so on up to 100.
        rangeSlider.setMaximum(100);
        rangeSlider.setMinimum(10);
        rangeSlider.setMajorTickSpacing(10);
        rangeSlider.setPaintTicks(true);
        rangeSlider.setPaintLabels(true);
        rangeSlider.setSnapToTicks(true);
        recordPanel.add(rangeSlider);
        rangeSlider.setBounds(10, 110, 304, 50);

        // Holds the record, start and stop buttons stacked 40 pixels apart, with the log label to
        // their right.
        final JPanel filePanel = new JPanel();
        filePanel.setLayout(null);
        filePanel.setBorder(new TitledBorder(ResourceBundle.getBundle("i18n/ManagerBundle").getString("filesave")));
        filePanel.setBounds(200, 250, 330, 170);

        this.add(filePanel);
        logLabel.setBounds(130, 30, 150, 30);
        filePanel.add(logLabel);
        // The icon path uses ThemedFrame.iconTheme as it is when the panel is built; getResource
        // returns null for a missing file, and ImageIcon then throws NullPointerException, failing
        // the whole constructor.
        recordButton.setIcon(new ImageIcon(this.getClass().getResource("/img/" + ThemedFrame.iconTheme + "/Rec24.png")));
        recordButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                getParent().getParent().getParent().getParent().getParent();
                // Recording needs canWriteLog, read from the static account on each click.
                if (UpsManagerFrame.account.canWriteLog) {
                    final String question = ResourceBundle.getBundle("i18n/ManagerBundle").getString("rewritelog");
                    // The dialog offers OK and Cancel; JOptionPane.OK_OPTION and YES_OPTION are
                    // both 0, so comparing against YES_OPTION accepts OK, while Cancel or closing
                    // the dialog does nothing.
                    if (JOptionPane.showConfirmDialog(UpsChartPanel.this, question, "PowerNETGuard", JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        // openLog receives the log label and the selected node's type; afterwards
                        // only stop stays enabled, so record and start cannot be pressed again
                        // until stop runs.
                        UPSnmp.openLog(true, logLabel, UPSnmp.getSelectedNode().nodeType);
                        startButton.setEnabled(false);
                        stopButton.setEnabled(true);
                        recordButton.setEnabled(false);
                    }
                } else {
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        filePanel.add(recordButton);
        recordButton.setBounds(10, 30, 100, 30);

        // Start is enabled from the outset and is only disabled while a recording runs.
        startButton.setIcon(new ImageIcon(this.getClass().getResource("/img/" + ThemedFrame.iconTheme + "/Play24.png")));
        startButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                // The cast assumes the fifth ancestor is an UpsManagerFrame; a different nesting
                // throws ClassCastException, and a panel with fewer ancestors throws
                // NullPointerException on an earlier getParent.
                final UpsManagerFrame runningFrame = (UpsManagerFrame) getParent().getParent().getParent().getParent().getParent();
                // Replaying the log is refused unless polling is frozen (polling true means frozen).
                if (!runningFrame.polling) {
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("defrezprima"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                } else {
                    // The same clearing as the clear button runs first, so the charts are empty
                    // before ups.plotLog runs; unlike record and stop, start checks no account
                    // right.
                    clearSeries(UPSnmp.getSelectedNode().lineASeries);
                    clearSeries(UPSnmp.getSelectedNode().lineBSeries);
                    for (int i = 0; i < UPSnmp.getSelectedNode().seriesArray.length; i++) {
                        clearSeries(UPSnmp.getSelectedNode().seriesArray[i]);
                    }
                    clearSeries(UPSnmp.getSelectedNode().series1);
                    clearSeries(UPSnmp.getSelectedNode().series2);
                    clearSeries(UPSnmp.getSelectedNode().series3);
                    clearSeries(UPSnmp.getSelectedNode().series4);
                    clearSeries(UPSnmp.getSelectedNode().series5);
                    clearSeries(UPSnmp.getSelectedNode().series6);
                    clearSeries(UPSnmp.getSelectedNode().series7);
                    clearSeries(UPSnmp.getSelectedNode().series8);
                    clearSeries(UPSnmp.getSelectedNode().series9);
                    clearSeries(UPSnmp.getSelectedNode().series10);
                    clearSeries(UPSnmp.getSelectedNode().series11);
                    clearSeries(UPSnmp.getSelectedNode().series12);
                    clearSeries(UPSnmp.getSelectedNode().series13);
                    clearSeries(UPSnmp.getSelectedNode().series14);
                    clearSeries(UPSnmp.getSelectedNode().series15);
                    clearSeries(UPSnmp.getSelectedNode().batteryVoltageSeries);

                    ups.plotLog();
                }
            }
        });
        filePanel.add(startButton);
        startButton.setBounds(10, 70, 100, 30);

        // Stop uses the same themed icon lookup as record and start, with the same failure on a
        // missing file.
        stopButton.setIcon(new ImageIcon(this.getClass().getResource("/img/" + ThemedFrame.iconTheme + "/Stop24.png")));
        stopButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                getParent().getParent().getParent().getParent().getParent();
                // Stopping needs the same canWriteLog right as recording.
                if (UpsManagerFrame.account.canWriteLog) {
                    final String question = ResourceBundle.getBundle("i18n/ManagerBundle").getString("suretostop");
                    if (JOptionPane.showConfirmDialog(UpsChartPanel.this, question, "PowerNETGuard", JOptionPane.OK_CANCEL_OPTION,
                            JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        // Calls openLog with false, a null label and type 0, then mirrors the
                        // record handler: start and record become usable again and stop is
                        // disabled.
                        UPSnmp.openLog(false, null, 0);
                        startButton.setEnabled(true);
                        recordButton.setEnabled(true);
                        stopButton.setEnabled(false);
                    }
                } else {
                    JOptionPane.showMessageDialog(UpsChartPanel.this, ResourceBundle.getBundle("i18n/ManagerBundle").getString("youdont"), "PowerNETGuard", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        // Stop begins disabled because no recording is open when the panel is built; only the
        // record handler enables it.
        stopButton.setEnabled(false);
        filePanel.add(stopButton);
        stopButton.setBounds(10, 110, 100, 30);

        // Runs once after both radio buttons exist, so the slider's enabled state matches the
        // initial selection; with fixed range selected, the slider starts enabled.
        updateSliderEnabled();
    }

    /**
     * Creates the chart frames the view buttons show, so it must run for the selected node before
     * those buttons can open anything. Each chart is built only when its collection is still null,
     * and later calls reuse it, so titles and axis settings come from the first build; after a
     * call for the other node type, that type's frames stay built but are no longer referenced by
     * inputVoltFrame and loadFrame.
     */
    public final void updateCharts() {

        // Bundle strings are fetched on every call, even when the charts already exist and only
        // the series are swapped.
        final String inVoltTitle = ResourceBundle.getBundle("i18n/ManagerBundle").getString("involt");
        final String timeAxis = ResourceBundle.getBundle("i18n/ManagerBundle").getString("time");
        final String voltAxis = ResourceBundle.getBundle("i18n/ManagerBundle").getString("volt");

        // Node type 10 gets eight charts built from series1 to series15 plus the battery series;
        // every other type gets two charts built from lineASeries, lineBSeries and seriesArray.
        // Both branches set inputVoltFrame and loadFrame to their own type's frames, so those two
        // buttons open the chart of the selected node type.
        if (UPSnmp.getSelectedNode().nodeType == 10) {
            // First time a type-10 node is charted: series1, series2 and series3 go into one
            // collection, so the chart draws three lines sharing one value axis.
            if (inputVoltData == null) {
                inputVoltData = new TimeSeriesCollection(UPSnmp.getSelectedNode().series1);
                inputVoltData.addSeries(UPSnmp.getSelectedNode().series2);
                inputVoltData.addSeries(UPSnmp.getSelectedNode().series3);

                // The three true flags of createTimeSeriesChart turn on the legend, tooltips and
                // URLs.
                chart = ChartFactory.createTimeSeriesChart(
                        inVoltTitle,
                        timeAxis,
                        voltAxis,
                        inputVoltData,
                        true,
                        true,
                        true);
                // Cyclic gradient from white at (0,0) to orange at (100,100), repeated across the
                // chart background; every chart in this method uses the same paint.
                chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.orange, true));
                final XYPlot plot = chart.getXYPlot();
                // The cast relies on the factory giving time-series charts a NumberAxis for
                // values.
                final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
                axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                // With auto-range off and integer ticks forced, the axis always shows 180 to 260
                // whatever the data; points outside that band fall outside the visible plot.
                axis.setAutoRange(false);
                axis.setUpperBound(260);
                axis.setLowerBound(180);
                // The chained assignment keeps upsVoltFrame as the lasting handle, since
                // inputVoltFrame is repointed to altVoltFrame whenever a node of another type is
                // charted.
                inputVoltFrame = upsVoltFrame = new ChartFrame("", chart);
            } else {
                // Reuses the frame instead of building a chart, keeping any window already shown;
                // the collection is emptied and refilled so the chart now draws the selected
                // node's series.
                inputVoltFrame = upsVoltFrame;
                inputVoltData.removeAllSeries();
                inputVoltData.addSeries(UPSnmp.getSelectedNode().series1);
                inputVoltData.addSeries(UPSnmp.getSelectedNode().series2);
                inputVoltData.addSeries(UPSnmp.getSelectedNode().series3);
            }

            final String inFreqTitle = ResourceBundle.getBundle("i18n/ManagerBundle").getString("infreq");
            final String hertzAxis = ResourceBundle.getBundle("i18n/ManagerBundle").getString("hertz");

            // Frequency charts use a single series and a fixed 48 to 62 axis with integer ticks.
            if (inputFreqData == null) {
                inputFreqData = new TimeSeriesCollection(UPSnmp.getSelectedNode().series4);
                chart = ChartFactory.createTimeSeriesChart(
                        inFreqTitle,
                        timeAxis,
                        hertzAxis,
                        inputFreqData,
                        true,
                        true,
                        true);
                chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.orange, true));
                final XYPlot plot = chart.getXYPlot();
                final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
                axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                axis.setAutoRange(false);
                axis.setUpperBound(62);
                axis.setLowerBound(48);
                // inputFreqFrame has no second handle; it is set only here and keeps this frame
                // even while a node of another type is selected.
                inputFreqFrame = new ChartFrame("", chart);
            } else {
                inputFreqData.removeAllSeries();
                inputFreqData.addSeries(UPSnmp.getSelectedNode().series4);
            }

            final String outVoltTitle = ResourceBundle.getBundle("i18n/ManagerBundle").getString("outvolt");

            final String outVoltAxis = ResourceBundle.getBundle("i18n/ManagerBundle").getString("volt");

            // Output voltage groups series5 to series7 on the same 180 to 260 band as input
            // voltage.
            if (outputVoltData == null) {
                outputVoltData = new TimeSeriesCollection(UPSnmp.getSelectedNode().series5);
                outputVoltData.addSeries(UPSnmp.getSelectedNode().series6);
                outputVoltData.addSeries(UPSnmp.getSelectedNode().series7);
                chart = ChartFactory.createTimeSeriesChart(
                        outVoltTitle,
                        timeAxis,
                        outVoltAxis,
                        outputVoltData,
                        true,
                        true,
                        true);
                chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.orange, true));
                final XYPlot plot = chart.getXYPlot();

                final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
                axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                axis.setAutoRange(false);
                axis.setUpperBound(260);
                axis.setLowerBound(180);
                outputVoltFrame = new ChartFrame("", chart);
            } else {
                outputVoltData.removeAllSeries();
                outputVoltData.addSeries(UPSnmp.getSelectedNode().series5);
                outputVoltData.addSeries(UPSnmp.getSelectedNode().series6);
                outputVoltData.addSeries(UPSnmp.getSelectedNode().series7);
            }

            final String outFreqTitle = ResourceBundle.getBundle("i18n/ManagerBundle").getString("outfreq");

            final String outHertzAxis = ResourceBundle.getBundle("i18n/ManagerBundle").getString("hertz");

            // Output frequency charts series8 alone, with the same 48 to 62 band as input
            // frequency.
            if (outputFreqData == null) {
                outputFreqData = new TimeSeriesCollection(UPSnmp.getSelectedNode().series8);
                chart = ChartFactory.createTimeSeriesChart(
                        outFreqTitle,
                        timeAxis,
                        outHertzAxis,
                        outputFreqData,
                        true,
                        true,
                        true);
                chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.orange, true));
                final XYPlot plot = chart.getXYPlot();
                final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
                axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                axis.setAutoRange(false);
                axis.setUpperBound(62);
                axis.setLowerBound(48);
                outputFreqFrame = new ChartFrame("", chart);
            } else {
                outputFreqData.removeAllSeries();
                outputFreqData.addSeries(UPSnmp.getSelectedNode().series8);
            }

            final String bypVoltTitle = ResourceBundle.getBundle("i18n/ManagerBundle").getString("bypvolt");
            final String bypVoltAxis = ResourceBundle.getBundle("i18n/ManagerBundle").getString("volt");

            // Bypass voltage groups series9 to series11, again on the 180 to 260 band.
            if (bypassVoltData == null) {
                bypassVoltData = new TimeSeriesCollection(UPSnmp.getSelectedNode().series9);
                bypassVoltData.addSeries(UPSnmp.getSelectedNode().series10);
                bypassVoltData.addSeries(UPSnmp.getSelectedNode().series11);

                chart = ChartFactory.createTimeSeriesChart(
                        bypVoltTitle,
                        timeAxis,
                        bypVoltAxis,
                        bypassVoltData,
                        true,
                        true,
                        true);
                chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.orange, true));
                final XYPlot plot = chart.getXYPlot();

                final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
                axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                axis.setAutoRange(false);
                axis.setUpperBound(260);
                axis.setLowerBound(180);
                bypassVoltFrame = new ChartFrame("", chart);
            } else {
                bypassVoltData.removeAllSeries();
                bypassVoltData.addSeries(UPSnmp.getSelectedNode().series9);
                bypassVoltData.addSeries(UPSnmp.getSelectedNode().series10);
                bypassVoltData.addSeries(UPSnmp.getSelectedNode().series11);
            }

            final String bypFreqTitle = ResourceBundle.getBundle("i18n/ManagerBundle").getString("bypfreq");

            final String bypHertzAxis = ResourceBundle.getBundle("i18n/ManagerBundle").getString("hertz");

            // Bypass frequency charts series12 alone on the 48 to 62 band.
            if (bypassFreqData == null) {
                bypassFreqData = new TimeSeriesCollection(UPSnmp.getSelectedNode().series12);
                chart = ChartFactory.createTimeSeriesChart(
                        bypFreqTitle,
                        timeAxis,
                        bypHertzAxis,
                        bypassFreqData,
                        true,
                        true,
                        true);
                chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.orange, true));
                final XYPlot plot = chart.getXYPlot();
                final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
                axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                axis.setAutoRange(false);
                axis.setUpperBound(62);
                axis.setLowerBound(48);
                bypassFreqFrame = new ChartFrame("", chart);
            } else {
                bypassFreqData.removeAllSeries();
                bypassFreqData.addSeries(UPSnmp.getSelectedNode().series12);
            }

            final String loadTitle = ResourceBundle.getBundle("i18n/ManagerBundle").getString("Load");

            final String percentAxis = "%";

            // Load groups series13 to series15 under a "%" axis label, fixed from 0 to 110, which
            // leaves 10 units above 100.
            if (loadData == null) {
                loadData = new TimeSeriesCollection(UPSnmp.getSelectedNode().series13);
                loadData.addSeries(UPSnmp.getSelectedNode().series14);
                loadData.addSeries(UPSnmp.getSelectedNode().series15);
                chart = ChartFactory.createTimeSeriesChart(
                        loadTitle,
                        timeAxis,
                        percentAxis,
                        loadData,
                        true,
                        true,
                        true);
                chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.orange, true));
                final XYPlot plot = chart.getXYPlot();
                final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
                axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                axis.setAutoRange(false);
                axis.setUpperBound(110);
                axis.setLowerBound(0);
                // Like the voltage frame, upsLoadFrame keeps this frame while loadFrame is
                // repointed for other node types.
                loadFrame = upsLoadFrame = new ChartFrame("", chart);
            } else {
                loadFrame = upsLoadFrame;
                loadData.removeAllSeries();
                loadData.addSeries(UPSnmp.getSelectedNode().series13);
                loadData.addSeries(UPSnmp.getSelectedNode().series14);
                loadData.addSeries(UPSnmp.getSelectedNode().series15);
            }

            final String batVoltTitle = ResourceBundle.getBundle("i18n/ManagerBundle").getString("batvolt");

            final String batVoltAxis = ResourceBundle.getBundle("i18n/ManagerBundle").getString("volt");
            // The battery chart takes batteryVoltageSeries alone.
            if (batteryVoltData == null) {
                batteryVoltData = new TimeSeriesCollection(UPSnmp.getSelectedNode().batteryVoltageSeries);
                chart = ChartFactory.createTimeSeriesChart(
                        batVoltTitle,
                        timeAxis,
                        batVoltAxis,
                        batteryVoltData,
                        true,
                        true,
                        true);
                chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.orange, true));
                final XYPlot plot = chart.getXYPlot();
                final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
                // Standard rather than integer tick units, and no fixed bounds, so the axis
                // follows the data and can show fractional ticks.
                axis.setStandardTickUnits(NumberAxis.createStandardTickUnits());
                batteryVoltFrame = new ChartFrame("", chart);
            } else {
                batteryVoltData.removeAllSeries();
                batteryVoltData.addSeries(UPSnmp.getSelectedNode().batteryVoltageSeries);
            }

        } else {
            // Nodes of any type other than 10 draw lineASeries and lineBSeries on one voltage
            // chart, with the same title and 180 to 260 band as the type-10 input voltage chart
            // but in a separate frame.
            if (altVoltData == null) {
                altVoltData = new TimeSeriesCollection(UPSnmp.getSelectedNode().lineASeries);
                altVoltData.addSeries(UPSnmp.getSelectedNode().lineBSeries);

                chart = ChartFactory.createTimeSeriesChart(
                        inVoltTitle,
                        timeAxis,
                        voltAxis,
                        altVoltData,
                        true,
                        true,
                        true);
                chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.orange, true));
                final XYPlot plot = chart.getXYPlot();
                final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
                axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                axis.setAutoRange(false);
                axis.setUpperBound(260);
                axis.setLowerBound(180);
                // inputVoltFrame now points to this frame, so the input voltage button opens the
                // alt chart until a type-10 node is charted again.
                inputVoltFrame = altVoltFrame = new ChartFrame("", chart);
            } else {
                inputVoltFrame = altVoltFrame;
                altVoltData.removeAllSeries();
                altVoltData.addSeries(UPSnmp.getSelectedNode().lineASeries);
                altVoltData.addSeries(UPSnmp.getSelectedNode().lineBSeries);
            }

            final String loadTitle = ResourceBundle.getBundle("i18n/ManagerBundle").getString("Load");

            final String percentAxis = "%";
            // seriesArray[0] seeds the collection and the loop adds the rest, so an array of 3
            // series gives 3 lines; an empty array throws ArrayIndexOutOfBoundsException here.
            if (altLoadData == null) {
                altLoadData = new TimeSeriesCollection(UPSnmp.getSelectedNode().seriesArray[0]);
                for (int i = 1; i < UPSnmp.getSelectedNode().seriesArray.length; i++) {
                    altLoadData.addSeries(UPSnmp.getSelectedNode().seriesArray[i]);
                }
                chart = ChartFactory.createTimeSeriesChart(
                        loadTitle,
                        timeAxis,
                        percentAxis,
                        altLoadData,
                        true,
                        true,
                        true);
                chart.setBackgroundPaint(new GradientPaint(0, 0, Color.white, 100, 100, Color.orange, true));
                final XYPlot plot = chart.getXYPlot();
                final NumberAxis axis = (NumberAxis) plot.getRangeAxis();
                axis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
                axis.setAutoRange(false);
                axis.setUpperBound(110);
                axis.setLowerBound(0);
                loadFrame = altLoadFrame = new ChartFrame("", chart);
            } else {
                // The refill loop starts at 0 because removeAllSeries also removed the seed
                // series; the new node's array length decides how many lines the load chart shows.
                loadFrame = altLoadFrame;
                altLoadData.removeAllSeries();
                for (int i = 0; i < UPSnmp.getSelectedNode().seriesArray.length; i++) {
                    altLoadData.addSeries(UPSnmp.getSelectedNode().seriesArray[i]);
                }
            }
        }

    }

    /**
     * Removes points one at a time from the front, since delete(0, 0) removes the single item at
     * index 0, until the count reaches 0; a series of 5 items takes 5 calls, an empty one is left
     * untouched and a null one throws NullPointerException.
     */
    private static void clearSeries(final TimeSeries ts) {
        while (ts.getItemCount() > 0) {
            ts.delete(0, 0);
        }
    }

    /**
     * The enabled state follows only the fixed-range selection; disabling the slider does not
     * change its value.
     */
    private void updateSliderEnabled() {
        rangeSlider.setEnabled(fixedRangeButton.isSelected());
    }

    /**
     * Passing true disables the six view buttons whose frames only the type-10 branch of
     * updateCharts builds, and false enables them; the input voltage, load, clear and log buttons
     * are not touched here.
     */
    public final void setControlsEnabled(final boolean enabled) {
        if (enabled) {
            inputFreqButton.setEnabled(false);
            outputVoltButton.setEnabled(false);
            outputFreqButton.setEnabled(false);
            bypassVoltButton.setEnabled(false);
            bypassFreqButton.setEnabled(false);
            batteryVoltButton.setEnabled(false);
        } else {
            inputFreqButton.setEnabled(true);
            outputVoltButton.setEnabled(true);
            outputFreqButton.setEnabled(true);
            bypassVoltButton.setEnabled(true);
            bypassFreqButton.setEnabled(true);
            batteryVoltButton.setEnabled(true);
        }
    }
}
