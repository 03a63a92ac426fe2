package app.pages;

import wap.WspRequest;
import wap.WspResponse;
import wap.WapResource;

import keepalive.KeepAliveTask;

import java.util.Hashtable;

/**
 * This class handles a page to display the alarms for the UPS
 */
public final class AlarmsPage implements WapResource {

  private Hashtable<String, String> values;
  /**
   * Static, so the last page constructed sets it for every instance.
   */
  private static KeepAliveTask context;

  public AlarmsPage(KeepAliveTask task) {
    context = task;
  }

  @Override
  public final void handleExchange(WspRequest wspRequest, WspResponse wspResponse) {
    // write the header bytes of the response
    wspResponse.writeHeader((byte) 0x80);
    // Same two header bytes as the other WAP pages.
    wspResponse.writeHeader((byte) (0x80 | 0x09));

    // A new table per request; getValues returns the one from the latest exchange.
    values = new Hashtable<String, String>();

    String[] message = new String[7];

    message[1] = "Load normal";
    message[2] = "Temperature ok";

    // Keys s1 to s6, only for slots that hold a message; slot 0 is never used.
    for (int i = 1; i < 7; i++) {
      if (message[i] != null) {
        values.put("s" + i, message[i]);
      }
    }
  }

  @Override
  public final String getPath() {
    return "alarms.wmlc";
  }

  @Override
  public final Hashtable getValues() {
    return values;
  }

}
