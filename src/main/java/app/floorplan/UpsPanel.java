/*
 * Shows power-supply readings (input voltage, load, battery, output and bypass) on an absolutely
 * positioned Swing panel and passes most of them on to a shared PowerStatusPanel. Most setters
 * hand the value to the model first, then update the panel's own labels, progress bars and lamps,
 * recoloring bars by fixed thresholds. applyPhaseLayout places, sizes and labels the widgets and
 * shows or hides the second and third rows of per-phase widgets according to the phases field. The
 * constructor runs it once, and setPhases reruns it only when the count changes. reset returns the
 * model, bars, value labels and lamps to their empty state.
 */
package app.floorplan;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.SoftBevelBorder;
import javax.swing.border.TitledBorder;

import app.config.ThemedFrame;
import app.ui.GaugePanel;
import app.ui.LcdDisplay;

/**
 * Uses a null layout, so every child gets explicit bounds, either in the constructor or in
 * applyPhaseLayout.
 */
public final class UpsPanel extends JPanel {
  /**
   * Shared status view: most setters and reset write to it, and setPhases forwards a changed phase
   * count.
   */
  private PowerStatusPanel model;
  /**
   * Drives applyPhaseLayout: any value other than 1 shows three input-voltage rows, and only 4
   * shows three load, output and bypass rows. It starts at 4, so the constructor builds the full
   * layout.
   */
  private int phases = 4;
  /**
   * Source of the captions and lamp texts read by applyPhaseLayout and by several setters.
   */
  private ResourceBundle bundle;

  /**
   * Lamp icons are loaded from the classpath when the panel is created and handed to the lamps in
   * applyPhaseLayout.
   */
  private ImageIcon upsIcon = new ImageIcon(this.getClass().getResource("/img/32/upson.png")); //$NON-NLS-1$
  private ImageIcon onlineIcon = new ImageIcon(this.getClass().getResource("/img/32/plug.png")); //$NON-NLS-1$
  private ImageIcon overloadIcon = new ImageIcon(this.getClass().getResource("/img/32/weight2.png")); //$NON-NLS-1$
  private ImageIcon temperatureIcon = new ImageIcon(this.getClass().getResource("/img/32/thermometer.png")); //$NON-NLS-1$
  private ImageIcon bypassIcon = new ImageIcon(this.getClass().getResource("/img/32/bypass.png")); //$NON-NLS-1$
  private ImageIcon batteryOkIcon = new ImageIcon(this.getClass().getResource("/img/32/battery_ok.png")); //$NON-NLS-1$
  private ImageIcon batteryWarningIcon = new ImageIcon(this.getClass().getResource("/img/32/battery_warning.png")); //$NON-NLS-1$
  private ImageIcon replaceIcon = new ImageIcon(this.getClass().getResource("/img/32/battery_delete.png")); //$NON-NLS-1$
  private ImageIcon alarmIcon = new ImageIcon(this.getClass().getResource("/img/32/warning.png")); //$NON-NLS-1$

  /**
   * Vertical stack of the nine status lamps plus the hidden notice label, at the left edge.
   */
  private JPanel lampPanel = new JPanel();
  /**
   * Each lamp starts unlit and is switched only by setStatusFlags and reset.
   */
  private GaugePanel upsOnLamp = new GaugePanel();
  private GaugePanel onlineLamp = new GaugePanel();
  private GaugePanel onBatteryLamp = new GaugePanel();
  private GaugePanel batteryLowLamp = new GaugePanel();
  private GaugePanel bypassOnLamp = new GaugePanel();
  private GaugePanel overloadLamp = new GaugePanel();
  private GaugePanel overtempLamp = new GaugePanel();
  private GaugePanel replaceLamp = new GaugePanel();
  private GaugePanel alarmLamp = new GaugePanel();

  /**
   * Captions above the input-voltage and load bars; applyPhaseLayout fills in their text.
   */
  private JLabel inputVoltLabel = new JLabel("", JLabel.CENTER); //$NON-NLS-1$
  private JLabel loadLabel = new JLabel("", JLabel.CENTER); //$NON-NLS-1$
  /**
   * Per-phase value labels show a placeholder until the matching setter runs; rows 2 and 3 are
   * hidden unless the phase count calls for them.
   */
  private JLabel inputVoltValueLabel1 = new JLabel("??? V", JLabel.CENTER); //$NON-NLS-1$
  private JLabel inputVoltValueLabel2 = new JLabel("??? V", JLabel.CENTER); //$NON-NLS-1$
  private JLabel inputVoltValueLabel3 = new JLabel("??? V", JLabel.CENTER); //$NON-NLS-1$
  private JLabel loadValueLabel1 = new JLabel("??? %", JLabel.CENTER); //$NON-NLS-1$
  private JLabel loadValueLabel2 = new JLabel("??? %", JLabel.CENTER); //$NON-NLS-1$
  private JLabel loadValueLabel3 = new JLabel("??? %", JLabel.CENTER); //$NON-NLS-1$
  private JLabel batteryValueLabel = new JLabel("??? %", JLabel.CENTER); //$NON-NLS-1$
  /**
   * Bars 1 to 3 take the r, s, t arguments of setInputVoltage and the L1 to L3 arguments of
   * setLoadPercent.
   */
  private JProgressBar inputVoltBar1 = new JProgressBar();
  private JProgressBar inputVoltBar2 = new JProgressBar();
  private JProgressBar inputVoltBar3 = new JProgressBar();
  private JProgressBar loadBar1 = new JProgressBar();
  private JProgressBar loadBar2 = new JProgressBar();
  private JProgressBar loadBar3 = new JProgressBar();
  /**
   * Keeps the JProgressBar default range of 0 to 100, which matches its scale labels.
   */
  private JProgressBar batteryBar = new JProgressBar();
  private JLabel batteryCaptionLabel = new JLabel("", JLabel.CENTER); //$NON-NLS-1$
  private JLabel batteryVoltLabel = new JLabel("??? V", JLabel.CENTER); //$NON-NLS-1$
  private JLabel bypassCaptionLabel = new JLabel();
  private JLabel outputCaptionLabel = new JLabel();
  private JLabel frequencyCaptionLabel = new JLabel();
  private JLabel outputFreqLabel = new JLabel("??? Hz", JLabel.CENTER); //$NON-NLS-1$
  private JLabel outputVoltLabel1 = new JLabel("??? V", JLabel.CENTER); //$NON-NLS-1$
  private JLabel outputVoltLabel2 = new JLabel("??? V", JLabel.CENTER); //$NON-NLS-1$
  private JLabel outputVoltLabel3 = new JLabel("??? V", JLabel.CENTER); //$NON-NLS-1$
  private JLabel voltageCaptionLabel = new JLabel();
  private JLabel autonomyCaptionLabel = new JLabel("", JLabel.CENTER); //$NON-NLS-1$
  /**
   * Receives both the battery percentage and the autonomy converted to seconds.
   */
  private LcdDisplay batteryGaugePanel = new LcdDisplay();
  private JLabel timeLabel = new JLabel();
  private JLabel inputFreqLabel = new JLabel();
  private JLabel inputCurrentLabel = new JLabel();
  private JLabel bypassFreqLabel = new JLabel("??? Hz", JLabel.CENTER); //$NON-NLS-1$
  private JLabel bypassVoltLabel1 = new JLabel("??? V", JLabel.CENTER); //$NON-NLS-1$
  private JLabel bypassVoltLabel2 = new JLabel("??? V", JLabel.CENTER); //$NON-NLS-1$
  private JLabel bypassVoltLabel3 = new JLabel("??? V", JLabel.CENTER); //$NON-NLS-1$
  private JLabel inputPowerLabel = new JLabel();
  /**
   * Added to the lamp stack but hidden by applyPhaseLayout.
   */
  private JLabel noticeLabel = new JLabel();

  /**
   * maxPower is accepted but never read here. statusPanel must not be null, because every setter
   * writes to it.
   */
  public UpsPanel(final int maxPower, final int brandId, final PowerStatusPanel statusPanel) {
    // Kept for the later setters; nothing in the constructor writes to the model.
    this.model = statusPanel;
    // Must come before applyPhaseLayout, which reads every caption and lamp text from this bundle.
    this.bundle = ResourceBundle.getBundle("i18n/ManagerBundle"); //$NON-NLS-1$

    // Every lamp starts unlit until the first setStatusFlags call.
    this.upsOnLamp.setLit(false);
    this.onlineLamp.setLit(false);
    this.onBatteryLamp.setLit(false);
    this.batteryLowLamp.setLit(false);
    this.bypassOnLamp.setLit(false);
    this.overloadLamp.setLit(false);
    this.overtempLamp.setLit(false);
    this.replaceLamp.setLit(false);
    this.alarmLamp.setLit(false);

    // With no layout manager the panel cannot work out its own size, so the preferred size is
    // fixed to the farthest bounds: x = 570 for the right scale labels and y = 440 for the bottom
    // of the brand logo.
    setLayout(null);
    setPreferredSize(new Dimension(570, 440));

    // set up the lamps
    this.lampPanel.setLayout(new BoxLayout(this.lampPanel, BoxLayout.Y_AXIS));
    this.lampPanel.setBorder(new TitledBorder("")); //$NON-NLS-1$
    // Placement runs before the widgets are added. With a null layout, the bounds and visibility
    // set here still hold once they are added.
    this.applyPhaseLayout();

    final JLabel brandLabel = new JLabel();
    brandLabel.setIcon(ThemedFrame.getBrandIcon(brandId));

    add(brandLabel);
    this.lampPanel.add(this.upsOnLamp);
    this.lampPanel.add(this.onlineLamp);
    this.lampPanel.add(this.onBatteryLamp);
    this.lampPanel.add(this.batteryLowLamp);
    this.lampPanel.add(this.bypassOnLamp);
    this.lampPanel.add(this.overloadLamp);
    this.lampPanel.add(this.overtempLamp);
    this.lampPanel.add(this.replaceLamp);
    this.lampPanel.add(this.alarmLamp);
    this.lampPanel.add(this.noticeLabel);

    add(this.lampPanel);
    add(this.inputVoltLabel);
    add(this.loadLabel);
    add(this.inputVoltValueLabel1);
    add(this.loadValueLabel1);
    add(this.batteryValueLabel);
    add(this.batteryVoltLabel);
    add(this.inputVoltValueLabel2);
    add(this.inputVoltValueLabel3);
    add(this.inputVoltBar1);
    add(this.loadBar1);
    add(this.batteryBar);
    add(this.inputVoltBar2);
    add(this.inputVoltBar3);
    add(this.batteryCaptionLabel);
    add(this.bypassCaptionLabel);
    add(this.outputCaptionLabel);
    add(this.frequencyCaptionLabel);
    add(this.outputFreqLabel);
    add(this.outputVoltLabel1);
    add(this.bypassFreqLabel);
    add(this.bypassVoltLabel1);
    add(this.voltageCaptionLabel);
    add(this.autonomyCaptionLabel);
    add(this.batteryGaugePanel);
    add(this.loadValueLabel2);
    add(this.loadValueLabel3);
    add(this.loadBar2);
    add(this.loadBar3);
    add(this.outputVoltLabel2);
    add(this.outputVoltLabel3);
    add(this.bypassVoltLabel2);
    add(this.bypassVoltLabel3);

    // scale labels for the bars
    JLabel firstVoltage = new JLabel("150 V"); //$NON-NLS-1$
    // Scale ends match each bar's range: 150 and 280 V are the input bars' limits, 0 and 110 % the
    // load bars' range, and 0 and 100 % the battery bar's default range. Each pair sits just under
    // its bar at x 230 and 530.
    firstVoltage.setBounds(230, 90, 40, 20);
    add(firstVoltage);
    JLabel secondVoltage = new JLabel("280 V"); //$NON-NLS-1$
    secondVoltage.setBounds(530, 90, 40, 20);
    add(secondVoltage);

    JLabel firstLoad = new JLabel("0 %"); //$NON-NLS-1$
    firstLoad.setBounds(230, 170, 40, 20);
    add(firstLoad);
    JLabel secondLoad = new JLabel("110 %"); //$NON-NLS-1$
    secondLoad.setBounds(530, 170, 40, 20);
    add(secondLoad);

    JLabel firstBattery = new JLabel("0 %"); //$NON-NLS-1$
    firstBattery.setBounds(230, 250, 40, 20);
    add(firstBattery);
    JLabel secondBattery = new JLabel("100 %"); //$NON-NLS-1$
    secondBattery.setBounds(530, 250, 40, 20);
    add(secondBattery);

    // Brand logo sits in the bottom-left corner, below the lamp stack, which ends at y 320.
    brandLabel.setBounds(10, 350, 180, 90);
  }

  @SuppressWarnings("boxing")
  public final void setPhases(final int phases) {
    // Only a different count rebuilds, so repeated calls with the same value neither lay out again
    // nor notify the model.
    final boolean rebuild = this.phases != phases;
    if (rebuild) {
      this.phases = phases;
      // With phases = 3, for example, the input section shows three bars while the load, output
      // and bypass sections drop back to one row each.
      this.applyPhaseLayout();
      this.model.setPhases(phases);
    }
  }

  @SuppressWarnings("boxing")
  public final void setBatteryLevel(final int percentage) {
    // For 45 the model text is the localized batcap caption, a space, then 45 %.
    this.model.setBatteryCapacityText(this.bundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("batcap") + " " + percentage + " %"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    // Thresholds are checked lowest first: below 10 is red, 10 to 19 is yellow, and 20 and up is
    // green. For example, 15 fails the first test and passes the second, so the bar shows yellow.
    if (percentage < 10) {
      this.batteryBar.setForeground(Color.red);
    } else if (percentage < 20) {
      this.batteryBar.setForeground(Color.yellow);
    } else {
      this.batteryBar.setForeground(Color.green);
    }
    // The bar's range model clamps values outside 0 to 100, while the label still shows the raw
    // number.
    this.batteryBar.setValue(percentage);
    this.batteryValueLabel.setText(percentage + " %"); //$NON-NLS-1$
    this.batteryGaugePanel.setPercent(percentage);
  }

  @SuppressWarnings("boxing")
  public final void setInputVoltage(final int r, final int s, final int t) {
    // The model gets the three raw values before the panel's own widgets change.
    this.model.setInputVoltageValues(r, s, t);
    // Color is chosen from the raw reading. At 300 V the bar turns red even though setValue holds
    // it at the 280 maximum, and the label still reads 300 V.
    colorVoltageBar(r, this.inputVoltBar1);
    colorVoltageBar(s, this.inputVoltBar2);
    colorVoltageBar(t, this.inputVoltBar3);
    this.inputVoltBar1.setValue(r);
    this.inputVoltValueLabel1.setText(r + " V"); //$NON-NLS-1$
    // Hidden second and third rows are still updated, so they show current values if the phase
    // count later grows.
    this.inputVoltBar2.setValue(s);
    this.inputVoltValueLabel2.setText(s + " V"); //$NON-NLS-1$
    this.inputVoltBar3.setValue(t);
    this.inputVoltValueLabel3.setText(t + " V"); //$NON-NLS-1$
    getTreeLock();
  }

  @SuppressWarnings("boxing")
  public final void setLoadPercent(final int percentageL1, final int percentageL2, final int percentageL3) {
    // Same order as setInputVoltage: model first, then colors, texts and bar values.
    this.model.setLoadPercentValues(percentageL1, percentageL2, percentageL3);
    // A load of 120 colors the bar red; the bar stops at its 110 maximum while the label shows 120
    // %.
    colorLoadBar(percentageL1, this.loadBar1);
    colorLoadBar(percentageL2, this.loadBar2);
    colorLoadBar(percentageL3, this.loadBar3);
    this.loadValueLabel1.setText(percentageL1 + " %"); //$NON-NLS-1$
    this.loadValueLabel2.setText(percentageL2 + " %"); //$NON-NLS-1$
    this.loadValueLabel3.setText(percentageL3 + " %"); //$NON-NLS-1$
    this.loadBar1.setValue(percentageL1);
    this.loadBar2.setValue(percentageL2);
    this.loadBar3.setValue(percentageL3);
  }

  @SuppressWarnings("boxing")
  public final void setAutonomy(final int minutes) {
    // The model text is the Authonomy caption, the minutes, then the min caption, separated by
    // spaces.
    this.model.setBatteryAutonomyText(this.bundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("Authonomy") + " " + minutes + " " + //$NON-NLS-1$ //$NON-NLS-2$
        this.bundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("min")); //$NON-NLS-1$
    // Converted to seconds for the display, so 15 minutes gives 900. The int multiplication wraps
    // for inputs above 35,791,394 minutes.
    this.batteryGaugePanel.setElapsedSeconds(minutes * 60);
  }

  @SuppressWarnings("boxing")
  public final void setSeconds(final int seconds) {
    // Only the local time label changes; the model is not told.
    this.timeLabel.setText(this.bundle.getString("sec") + " " + seconds); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @SuppressWarnings("boxing")
  public final void setBatteryVoltage(final float volt) {
    // The prefix comes from the model itself, so the text uses whatever voltage caption the model
    // holds. Float.toString prints a value such as 27.3 as 27.3.
    this.model.setBatteryVoltageText(this.model.getVoltageLabel() + " " + volt + " V"); //$NON-NLS-1$ //$NON-NLS-2$
    this.batteryVoltLabel.setText(volt + " V"); //$NON-NLS-1$
  }

  @SuppressWarnings("boxing")
  public final void setBatteryTemperature(final int celsius) {
    // Temperature goes only to the model, formatted with the battemp caption and a degree Celsius
    // sign.
    this.model.setBatteryTemperatureText(this.bundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("battemp") + " " + celsius + " \u00b0C"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  @SuppressWarnings("boxing")
  public final void setInputFrequency(final float frequency) {
    // The model text puts a space between caption and value. The local label appends the value
    // straight after the freqin caption, so any separator there must come from the bundle text.
    this.model.setInputFrequencyDetailText(this.bundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("Frequency") + " " + frequency //$NON-NLS-1$ //$NON-NLS-2$
        + " Hz"); //$NON-NLS-1$
    this.inputFreqLabel.setText(this.bundle.getString("freqin") + frequency + " Hz"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @SuppressWarnings("boxing")
  public final void setInputCurrent(final float amperage) {
    // Like setInputPower, this writes only the local label and appends the number directly after
    // the caption.
    this.inputCurrentLabel.setText(this.bundle.getString("incur") + amperage + " A"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @SuppressWarnings("boxing")
  public final void setInputPower(final int power) {
    this.inputPowerLabel.setText(this.bundle.getString("inpow") + power + " W"); //$NON-NLS-1$ //$NON-NLS-2$
  }

  @SuppressWarnings("boxing")
  public final void setOutputFrequency(final float frequency) {
    // The model gets the caption, the value and the unit as its output extra text; the local label
    // shows only the number and unit.
    this.model.setOutputExtraText(this.bundle.getBundle("i18n/ManagerBundle", Locale.getDefault()).getString("Frequency") + " " //$NON-NLS-1$ //$NON-NLS-2$
        + frequency + " Hz"); //$NON-NLS-1$
    this.outputFreqLabel.setText(frequency + " Hz"); //$NON-NLS-1$
  }

  @SuppressWarnings("boxing")
  public final void setOutputVoltage(final int r, final int s, final int t) {
    // All three values reach the model and the labels even when phases is not 4 and rows 2 and 3
    // are hidden.
    this.model.setOutputVoltageValues(r, s, t);
    this.outputVoltLabel1.setText(r + " V"); //$NON-NLS-1$
    this.outputVoltLabel2.setText(s + " V"); //$NON-NLS-1$
    this.outputVoltLabel3.setText(t + " V"); //$NON-NLS-1$

  }

  @SuppressWarnings("boxing")
  public final void setOutputVA(final int va) {
    // The VA figure goes out with its caption but no unit. This setter and the next two look the
    // bundle up by name rather than using the bundle field.
    this.model.setGeneralValueText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("outputva") + " " + va); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  @SuppressWarnings("boxing")
  public final void setOutputW(final int w) {
    // The watt figure becomes the model's general detail text, again without a unit.
    this.model.setGeneralDetailText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("outputpw") + " " + w); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
  }

  @SuppressWarnings("boxing")
  public final void setBypassFrequency(final float frequency) {
    // Fills the model's bypass detail text and the local bypass frequency box.
    this.model.setBypassDetailText(ResourceBundle.getBundle("i18n/ManagerBundle").getString("Frequency") + " " + frequency + " Hz"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    this.bypassFreqLabel.setText(frequency + " Hz"); //$NON-NLS-1$
  }

  @SuppressWarnings("boxing")
  public final void setBypassVoltage(final int r, final int s, final int t) {
    // Same shape as setOutputVoltage, feeding the bypass column.
    this.model.setBypassVoltageValues(r, s, t);
    this.bypassVoltLabel1.setText(r + " V"); //$NON-NLS-1$
    this.bypassVoltLabel2.setText(s + " V"); //$NON-NLS-1$
    this.bypassVoltLabel3.setText(t + " V"); //$NON-NLS-1$
  }

  /**
   * Reads indexes 1 to 20 of flags, so the array needs at least 21 entries or an
   * ArrayIndexOutOfBoundsException is thrown; index 0 is never read.
   */
  public final void setStatusFlags(final boolean[] flags) {
    // The first lamp lights only when flags 11, 12, 14 and 15 are all false, and the model
    // receives the opposite value. If flag 12 is set, the lamp goes dark and the model's output
    // state becomes true.
    final boolean upsOn = !flags[11] && !flags[12] && !flags[14] && !flags[15];
    this.upsOnLamp.setLit(upsOn);
    this.model.setOutputActiveState(!upsOn);

    // The online and on-battery lamps both come from flag 2, so exactly one of them is lit.
    final boolean online = !flags[2];
    this.onlineLamp.setLit(online);

    final boolean onBattery = flags[2];
    this.onBatteryLamp.setLit(onBattery);
    this.model.setInputActiveState(onBattery);

    final boolean batteryLow = flags[3];
    this.batteryLowLamp.setLit(batteryLow);
    this.model.setBatteryTypeYActiveState(batteryLow);

    final boolean bypassOn = flags[9];
    this.bypassOnLamp.setLit(bypassOn);
    this.model.setBypassActiveState(bypassOn);

    // Overload and overtemperature change only their lamps; the model is not told.
    final boolean overload = flags[8];
    this.overloadLamp.setLit(overload);

    final boolean overtemperature = flags[5];
    this.overtempLamp.setLit(overtemperature);

    // Either flag 1 or flag 4 lights this lamp and sets the model's battery state.
    final boolean replace = flags[1] || flags[4];
    this.replaceLamp.setLit(replace);
    this.model.setBatteryActiveState(replace);

    // Flag 9 also drives the bypass lamp above, so an active bypass lights the alarm lamp as well.
    final boolean alarm = flags[6] || flags[7] || flags[10] || flags[13] || flags[16] || flags[17] || flags[18] || flags[19] || flags[20] || flags[9];
    this.alarmLamp.setLit(alarm);
  }

  /**
   * Low checks come first, giving these bands: under 180 red, 180 to 199 yellow, 200 to 250 green,
   * 251 to 265 yellow, and above 265 red. For example, 255 passes neither low test nor the
   * over-265 test, then matches over 250 and shows yellow.
   */
  private static void colorVoltageBar(final int value, final JProgressBar bar) {
    if (value < 180) {
      bar.setForeground(Color.red);
    } else if (value < 200) {
      bar.setForeground(Color.yellow);
    } else if (value > 265) {
      bar.setForeground(Color.red);
    } else if (value > 250) {
      bar.setForeground(Color.yellow);
    } else {
      bar.setForeground(Color.green);
    }
  }

  /**
   * Over 100 is red, 91 to 100 is yellow, and 90 or less is green, so 95 shows yellow.
   */
  private static void colorLoadBar(final int value, final JProgressBar bar) {
    if (value > 100) {
      bar.setForeground(Color.red);
    } else if (value > 90) {
      bar.setForeground(Color.yellow);
    } else {
      bar.setForeground(Color.green);
    }
  }

  /**
   * A lowered bevel plus opaque painting, so a background color set afterwards is actually drawn.
   */
  private static void styleLabel(final JLabel label) {
    label.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
    label.setOpaque(true);
    label.setHorizontalAlignment(SwingConstants.CENTER);
  }

  /**
   * Adds a white background to the shared style; every numeric value box uses it.
   */
  private void styleValueLabel(final JLabel label) {
    styleLabel(label);
    label.setBackground(Color.white);
  }

  public final void reset() {
    // The model is cleared first, then every bar, value label and lamp. Bar colors stay as the
    // last reading set them.
    this.model.reset();

    this.batteryBar.setValue(0);
    // Placeholders become ??? without the unit that the initial texts carried.
    this.batteryValueLabel.setText("???"); //$NON-NLS-1$

    this.inputVoltBar1.setValue(0);
    this.inputVoltBar2.setValue(0);
    this.inputVoltBar3.setValue(0);
    this.inputVoltValueLabel1.setText("???"); //$NON-NLS-1$
    this.inputVoltValueLabel2.setText("???"); //$NON-NLS-1$
    this.inputVoltValueLabel3.setText("???"); //$NON-NLS-1$

    this.loadBar1.setValue(0);
    this.loadBar2.setValue(0);
    this.loadBar3.setValue(0);
    this.loadValueLabel1.setText("???"); //$NON-NLS-1$
    this.loadValueLabel2.setText("???"); //$NON-NLS-1$
    this.loadValueLabel3.setText("???"); //$NON-NLS-1$

    this.batteryGaugePanel.setElapsedSeconds(0);
    this.batteryGaugePanel.setPercent(0);
    this.timeLabel.setText("???"); //$NON-NLS-1$
    this.batteryVoltLabel.setText("???"); //$NON-NLS-1$
    this.inputFreqLabel.setText("???"); //$NON-NLS-1$
    this.inputCurrentLabel.setText("???"); //$NON-NLS-1$
    this.inputPowerLabel.setText("???"); //$NON-NLS-1$
    this.outputFreqLabel.setText("???"); //$NON-NLS-1$
    this.outputVoltLabel1.setText("???"); //$NON-NLS-1$
    this.outputVoltLabel2.setText("???"); //$NON-NLS-1$
    this.outputVoltLabel3.setText("???"); //$NON-NLS-1$
    this.bypassFreqLabel.setText("???"); //$NON-NLS-1$
    this.bypassVoltLabel1.setText("???"); //$NON-NLS-1$
    this.bypassVoltLabel2.setText("???"); //$NON-NLS-1$
    this.bypassVoltLabel3.setText("???"); //$NON-NLS-1$
    this.upsOnLamp.setLit(false);
    this.onlineLamp.setLit(false);
    this.onBatteryLamp.setLit(false);
    this.batteryLowLamp.setLit(false);
    this.bypassOnLamp.setLit(false);
    this.overloadLamp.setLit(false);
    this.overtempLamp.setLit(false);
    this.replaceLamp.setLit(false);
    this.alarmLamp.setLit(false);

  }

  /**
   * Runs from the constructor and whenever setPhases changes the count. It reapplies texts, styles
   * and bounds, so both the single-row and the three-row states can be reached from either.
   */
  private void applyPhaseLayout() {
    // The second argument is 0 for the first two lamps, 1 for the next three and 2 for the last
    // four.
    this.upsOnLamp.setStatus(this.bundle.getString("upson"), 0, this.upsIcon); //$NON-NLS-1$
    this.onlineLamp.setStatus(this.bundle.getString("online"), 0, this.onlineIcon); //$NON-NLS-1$
    this.onBatteryLamp.setStatus(this.bundle.getString("onbat"), 1, this.batteryOkIcon); //$NON-NLS-1$
    this.batteryLowLamp.setStatus(this.bundle.getString("BatteryLow"), 1, this.batteryWarningIcon); //$NON-NLS-1$
    this.bypassOnLamp.setStatus(this.bundle.getString("bypon"), 1, this.bypassIcon); //$NON-NLS-1$
    this.overloadLamp.setStatus(this.bundle.getString("Overload"), 2, this.overloadIcon); //$NON-NLS-1$
    this.overtempLamp.setStatus(this.bundle.getString("Overtemperature"), 2, this.temperatureIcon); //$NON-NLS-1$
    this.replaceLamp.setStatus(this.bundle.getString("replace"), 2, this.replaceIcon); //$NON-NLS-1$
    this.alarmLamp.setStatus(this.bundle.getString("Alarm"), 2, this.alarmIcon); //$NON-NLS-1$
    // The notice label is hidden and only styled here; nothing in this class shows it.
    this.noticeLabel.setVisible(false);
    this.noticeLabel.setText(this.bundle.getString("olli")); //$NON-NLS-1$
    styleLabel(this.noticeLabel);

    this.lampPanel.setBounds(10, 10, 145, 310);

    this.inputVoltLabel.setText(this.bundle.getString("involt")); //$NON-NLS-1$
    this.inputVoltLabel.setBounds(240, 20, 300, 20);
    this.loadLabel.setText(this.bundle.getString("Load")); //$NON-NLS-1$
    this.loadLabel.setBounds(240, 100, 300, 20);
    // Single-row bounds are set first on every run. The multi-phase branch below then shrinks
    // these boxes and bar 1 to 15 pixels, and switching back to one phase restores the full size.
    this.inputVoltValueLabel1.setBounds(180, 55, 50, 20);
    styleValueLabel(this.inputVoltValueLabel1);
    this.loadValueLabel1.setBounds(180, 135, 50, 20);
    styleValueLabel(this.loadValueLabel1);
    this.batteryValueLabel.setBounds(180, 205, 50, 20);
    styleValueLabel(this.batteryValueLabel);
    this.batteryVoltLabel.setBounds(180, 226, 50, 20);
    styleValueLabel(this.batteryVoltLabel);
    this.inputVoltBar1.setValue(230);
    // Input bars span 150 to 280 V, the same ends printed by the constructor's scale labels.
    this.inputVoltBar1.setMaximum(280);
    this.inputVoltBar1.setMinimum(150);
    this.inputVoltBar1.setBackground(Color.green.darker());
    this.inputVoltBar1.setForeground(Color.green);
    this.inputVoltBar1.setBounds(240, 40, 300, 50);

    // Any count other than 1 shows three input rows: 15-pixel bars stacked at y 40, 55 and 70,
    // inside the band the single 50-pixel bar used.
    if (this.phases != 1) {
      this.inputVoltValueLabel1.setBounds(180, 40, 50, 15);
      this.inputVoltValueLabel2.setVisible(true);
      this.inputVoltValueLabel2.setBounds(180, 55, 50, 15);
      styleValueLabel(this.inputVoltValueLabel2);
      this.inputVoltValueLabel3.setVisible(true);
      this.inputVoltValueLabel3.setBounds(180, 70, 50, 15);
      styleValueLabel(this.inputVoltValueLabel3);

      this.inputVoltBar1.setBounds(240, 40, 300, 15);
      this.inputVoltBar2.setValue(230);
      this.inputVoltBar2.setMaximum(280);
      this.inputVoltBar2.setMinimum(150);
      this.inputVoltBar2.setBackground(Color.green.darker());
      this.inputVoltBar2.setForeground(Color.green);
      this.inputVoltBar2.setBounds(240, 55, 300, 15);
      this.inputVoltBar2.setVisible(true);
      this.inputVoltBar3.setValue(230);
      this.inputVoltBar3.setMaximum(280);
      this.inputVoltBar3.setMinimum(150);
      this.inputVoltBar3.setBackground(Color.green.darker());
      this.inputVoltBar3.setForeground(Color.green);
      this.inputVoltBar3.setVisible(true);
      this.inputVoltBar3.setBounds(240, 70, 300, 15);
    } else {
      // Single phase only hides rows 2 and 3; their earlier bounds and styling stay for a later
      // switch back.
      this.inputVoltValueLabel2.setVisible(false);
      this.inputVoltValueLabel3.setVisible(false);
      this.inputVoltBar2.setVisible(false);
      this.inputVoltBar3.setVisible(false);
    }

    // Load bars top out at 110, so readings past 100 % still move the bar, matching the 110 %
    // scale label.
    this.loadBar1.setMaximum(110);
    this.loadBar1.setBackground(Color.green.darker());
    this.loadBar1.setForeground(Color.green);
    this.loadBar1.setBounds(240, 120, 300, 50);

    // Unlike the input section, load rows 2 and 3 appear only when the count is exactly 4. With 2
    // or 3 phases there are three input rows but one load row.
    if (this.phases == 4) {
      this.loadValueLabel1.setBounds(180, 120, 50, 15);
      this.loadValueLabel2.setVisible(true);
      this.loadValueLabel2.setBounds(180, 135, 50, 15);
      styleValueLabel(this.loadValueLabel2);
      this.loadValueLabel3.setVisible(true);
      this.loadValueLabel3.setBounds(180, 150, 50, 15);
      styleValueLabel(this.loadValueLabel3);

      this.loadBar1.setBounds(240, 120, 300, 15);
      this.loadBar2.setMaximum(110);
      this.loadBar2.setBackground(Color.green.darker());
      this.loadBar2.setForeground(Color.green);
      this.loadBar2.setVisible(true);
      this.loadBar2.setBounds(240, 135, 300, 15);
      this.loadBar3.setMaximum(110);
      this.loadBar3.setBackground(Color.green.darker());
      this.loadBar3.setForeground(Color.green);
      this.loadBar3.setVisible(true);
      this.loadBar3.setBounds(240, 150, 300, 15);
    } else {
      this.loadValueLabel2.setVisible(false);
      this.loadValueLabel3.setVisible(false);
      this.loadBar2.setVisible(false);
      this.loadBar3.setVisible(false);
    }

    // The battery bar and the captions below do not depend on the phase count.
    this.batteryBar.setBounds(240, 200, 300, 50);
    this.batteryBar.setBackground(Color.green.darker());
    this.batteryBar.setForeground(Color.green);
    this.batteryCaptionLabel.setText(this.bundle.getString("batcap")); //$NON-NLS-1$
    this.batteryCaptionLabel.setBounds(240, 180, 300, 20);
    this.outputCaptionLabel.setText(this.bundle.getString("Output")); //$NON-NLS-1$
    this.outputCaptionLabel.setBounds(440, 300, 50, 20);
    this.bypassCaptionLabel.setText(this.bundle.getString("Bypass")); //$NON-NLS-1$
    this.bypassCaptionLabel.setBounds(500, 300, 50, 20);
    this.frequencyCaptionLabel.setText(this.bundle.getString("Frequency")); //$NON-NLS-1$
    this.frequencyCaptionLabel.setBounds(350, 310, 70, 30);
    this.outputFreqLabel.setBounds(430, 320, 50, 20);
    styleValueLabel(this.outputFreqLabel);
    this.outputVoltLabel1.setBounds(430, 340, 50, 20);
    styleValueLabel(this.outputVoltLabel1);
    this.bypassFreqLabel.setBounds(490, 320, 50, 20);
    styleValueLabel(this.bypassFreqLabel);
    this.bypassVoltLabel1.setBounds(490, 340, 50, 20);
    styleValueLabel(this.bypassVoltLabel1);

    // Output and bypass voltages also use three rows only for 4 phases, stacked at y 340, 355 and
    // 370 in both columns.
    if (this.phases == 4) {
      this.outputVoltLabel1.setBounds(430, 340, 50, 15);
      this.outputVoltLabel2.setVisible(true);
      this.outputVoltLabel2.setBounds(430, 355, 50, 15);
      styleValueLabel(this.outputVoltLabel2);
      this.outputVoltLabel3.setVisible(true);
      this.outputVoltLabel3.setBounds(430, 370, 50, 15);
      styleValueLabel(this.outputVoltLabel3);
      this.bypassVoltLabel1.setBounds(490, 340, 50, 15);
      this.bypassVoltLabel2.setVisible(true);
      this.bypassVoltLabel2.setBounds(490, 355, 50, 15);
      styleValueLabel(this.bypassVoltLabel2);
      this.bypassVoltLabel3.setVisible(true);
      this.bypassVoltLabel3.setBounds(490, 370, 50, 15);
      styleValueLabel(this.bypassVoltLabel3);
    } else {
      this.outputVoltLabel2.setVisible(false);
      this.outputVoltLabel3.setVisible(false);
      this.bypassVoltLabel2.setVisible(false);
      this.bypassVoltLabel3.setVisible(false);
    }

    this.voltageCaptionLabel.setText(this.bundle.getString("Voltage")); //$NON-NLS-1$
    this.voltageCaptionLabel.setBounds(350, 340, 70, 20);
    this.autonomyCaptionLabel.setText(this.bundle.getString("Authonomy")); //$NON-NLS-1$
    this.autonomyCaptionLabel.setBounds(190, 300, 120, 20);
    // Placement also sets the display to 0, so a phase change clears the shown autonomy and
    // percentage until the next setters run.
    this.batteryGaugePanel.setElapsedSeconds(0);
    this.batteryGaugePanel.setPercent(0);
    this.batteryGaugePanel.setBounds(190, 320, 120, 60);
  }
}
