package app.pages;

import wap.WspRequest;
import wap.WspResponse;
import wap.WapResource;

import keepalive.KeepAliveTask;

import java.util.Hashtable;

/**
 * This class handles a page to display the measures of the UPS
 */
public final class MeasuresPage implements WapResource {

  private Hashtable<String, String> values;
  /**
   * Static, so the last constructed page sets it for every instance.
   */
  private static KeepAliveTask context;

  public MeasuresPage(KeepAliveTask task) {
    context = task;
  }

  @Override
  public final void handleExchange(WspRequest wspRequest, WspResponse wspResponse) {
    // write the header bytes of the response
    wspResponse.writeHeader((byte) 0x80);
    wspResponse.writeHeader((byte) (0x80 | 0x09));

    // Rebuilt on each exchange, so getValues returns the last request's values.
    values = new Hashtable<String, String>();

    // Three comma-separated values followed by the unit, giving "0, 0, 0 V".
    values.put("vin", (0) + ", " + (0) + ", " + (0) + " V");
    // A float prints as "0.0 Hz".
    values.put("fin", (0.0F) + " Hz");
    values.put("vou", (0) + ", " + (0) + ", " + (0) + " V");
    values.put("fou", (0.0F) + " Hz");
    values.put("vby", (0) + " V");
    values.put("fby", (0.0F) + " Hz");
    values.put("load", (0) + " %");
    values.put("aut", (0) + " min");
    values.put("batc", (0) + " %");
    values.put("batv", (0.0F) + " V");
    // Each value is stored as a string that already carries its unit.
    values.put("temp", (0) + " deg C");

  }

  @Override
  public final String getPath() {
    return "measures.wmlc";
  }

  @Override
  public final Hashtable getValues() {
    return values;
  }

}
