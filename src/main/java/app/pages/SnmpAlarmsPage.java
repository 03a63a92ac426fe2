/*
 * Builds the snmpalarms.wmlc page for one device, chosen by the ups request parameter as an index
 * into UpsManagerFrame.getAllNodes(), the form SnmpPage's links use. After two header bytes are
 * written, each raised alarm flag becomes a localized text stored as s1, s2 and so on, with the
 * device name under ups, or a single no-alarm line if no flag is raised. A missing, non-numeric or
 * out-of-range index leaves the table empty.
 */
package app.pages;

import app.settings.DeviceNode;
import app.settings.UpsManagerFrame;

import wap.WspRequest;
import wap.WspResponse;
import wap.WapResource;

import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

public final class SnmpAlarmsPage implements WapResource {

  private Hashtable<String, String> values;
  /**
   * Loaded once when the class initializes; a missing bundle or key makes getString throw, so the
   * class then fails to initialize. Position k-1 holds the text for alarm flag k.
   */
  private static String alarmTexts[] =
    new String[] {
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("batbad"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("onbat"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("lowbat"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("depbat"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("tembad"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("inbad"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("outbad"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("outoverload"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("onbpass"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("bypbad"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("outoffar"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("upsoffar"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("chfail"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("upsoutf"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("upssoff"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("fanfal"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("fusefal"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("genfau"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("diatestfal"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("commlost"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("awapow"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("shutpen"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("shuimm"),
      ResourceBundle.getBundle("i18n/ManagerBundle").getString("test")
    };


  @Override
  public final void handleExchange(WspRequest wspRequest, WspResponse wspResponse) {
    final DeviceNode[] nodes = UpsManagerFrame.getAllNodes();
    // write the header bytes of the response
    wspResponse.writeHeader((byte) 0x80);
    wspResponse.writeHeader((byte) (0x80 | 0x09));

    values = new Hashtable<String, String>();
    Hashtable parameters = wspRequest.getParameters();
    // A null parameter table and a missing ups entry both become null, which parseNodeIndex
    // rejects.
    int i = parseNodeIndex(parameters != null ? (String) parameters.get("ups") : null, nodes.length);
    if (i < 0) {
      // Returning here after the headers leaves values empty rather than null, so getValues still
      // returns a table.
      return;
    }
    boolean[] alarms = nodes[i].alarms;

    Vector texts = new Vector();
    boolean anyAlarm = false;
    for (int k = 0; k < alarms.length; k++) {
      if (alarms[k]) {
        // Flags map to texts one position lower: with flags 2 and 5 set, the onbat and tembad
        // texts are collected in that order and become s1 and s2.
        texts.add(alarmTexts[k - 1]);
        anyAlarm = true;
      }
    }

    DeviceNode devicenode = nodes[i];
    values.put("ups", devicenode.getUserObject().toString());

    if (anyAlarm) {
      // The raw Hashtable cast lets the raw Vector's Object elements go into the typed table.
      for (int j = 0; j < texts.size(); j++) {
        ((Hashtable) values).put("s" + (j + 1), texts.elementAt(j));
      }
    } else {
      values.put("s1", "No alarm active");
    }
  }


  private static int parseNodeIndex(String value, int length) {
    if (value == null) {
      return -1;
    }
    try {
      int index = Integer.parseInt(value);
      // With five nodes, "3" gives 3, while "5", "-1" and "abc" all give -1.
      return (index >= 0 && index < length) ? index : -1;
    } catch (NumberFormatException e) {
      return -1;
    }
  }


  @Override
  public final String getPath() {
    return "snmpalarms.wmlc";
  }


  @Override
  public final Hashtable getValues() {
    return values;
  }

}
