/*
 * Builds the snmp.wmlc summary of devices whose hasAlarm() is true, in getAllNodes() order. Up to
 * 32 of them get link entries of the form snmp?ups=<index> and ups name entries, numbered from 1.
 * Each link index is the node's position in the full array, and SnmpAlarmsPage parses it back to
 * pick the device.
 */
package app.pages;

import app.settings.DeviceNode;
import app.settings.UpsManagerFrame;

import wap.WspRequest;
import wap.WspResponse;
import wap.WapResource;

import java.util.Hashtable;
import java.util.Vector;

public final class SnmpPage implements WapResource {

  private Hashtable<String, String> values;
  /**
   * Set through setUpsManager and shared by all instances.
   */
  static UpsManagerFrame upsManager;

  public static void setUpsManager(UpsManagerFrame manager) {
    upsManager = manager;
  }

  @Override
  public final void handleExchange(WspRequest wspRequest, WspResponse wspResponse) {
    final DeviceNode[] nodes = UpsManagerFrame.getAllNodes();
    // write the header bytes of the response
    wspResponse.writeHeader((byte) 0x80);
    wspResponse.writeHeader((byte) (0x80 | 0x09));

    values = new Hashtable<String, String>();
    Vector list = new Vector();
    boolean anyAlarm = false;
    int i;
    for (i = 0; i < nodes.length; i++) {
      if (nodes[i].hasAlarm()) {
        list.add(new Integer(i));
        anyAlarm = true;
      }
    }

    // Caps the listed devices at 32. With alarms on nodes 1 and 3 of five, min is 2, giving link1
    // snmp?ups=1 and link2 snmp?ups=3.
    int min = Math.min(list.size(), 32);
    String[] link = new String[min];
    String[] names = new String[min];
    for (i = 0; i < min; i++) {
      int j = ((Integer) list.elementAt(i)).intValue();
      DeviceNode devicenode = nodes[j];
      names[i] = devicenode.getUserObject().toString();
      link[i] = "snmp?ups=" + j;
    }

    // anyAlarm is set whenever any node alarms, even one beyond the 32 listed.
    if (anyAlarm) {
      values.put("summary", "UPS in alarm:");
    } else {
      values.put("summary", "No UPS in alarm");
    }

    for (i = 0; i < min; i++) {
      if (link[i] != null) {
        values.put("link" + (i + 1), link[i]);
      }
    }
    for (i = 0; i < min; i++) {
      if (names[i] != null) {
        values.put("ups" + (i + 1), names[i]);
      }
    }
  }

  @Override
  public final String getPath() {
    return "snmp.wmlc";
  }

  @Override
  public final Hashtable getValues() {
    return values;
  }

}
