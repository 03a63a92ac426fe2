package app.pages;

import wap.WspRequest;
import wap.WspResponse;
import wap.WapResource;

import keepalive.KeepAliveTask;

import java.util.Hashtable;

/**
 * This class handles a page to display the status of the UPS
 */
public final class StatusPage implements WapResource {

  private Hashtable<String, String> values;
  /**
   * Static, so each new StatusPage replaces it for all instances.
   */
  private static KeepAliveTask context;

  public StatusPage(KeepAliveTask task) {
    context = task;
  }

  @Override
  public final void handleExchange(WspRequest wspRequest, WspResponse wspResponse) {
    // write the header bytes of the response
    wspResponse.writeHeader((byte) 0x80);
    wspResponse.writeHeader((byte) (0x80 | 0x09));

    // Rebuilt on every exchange; getValues reflects only the last one.
    values = new Hashtable<String, String>();

    String[] status = new String[7];

    status[1] = "Ups off";
    status[2] = "Line present";
    // line interactive or on line state
    String upsMode = "";
    if (upsMode.equals("LI")) {
      status[3] = "Line interactive";
    } else {
      status[3] = "On line";
    }

    // Only non-null slots 1 to 6 become keys s1 to s6.
    for (int i = 1; i < 7; i++) {
      if (status[i] != null) {
        values.put("s" + i, status[i]);
      }
    }
  }

  @Override
  public final String getPath() {
    return "status.wmlc";
  }

  @Override
  public final Hashtable getValues() {
    return values;
  }

}
