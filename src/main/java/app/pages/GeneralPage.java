/*
 * Serves the general.wmlc page. Each exchange fills a fresh table with an empty software version
 * and zero readings, and getValues returns that table.
 */
package app.pages;

import wap.WspRequest;
import wap.WspResponse;
import wap.WapResource;

import keepalive.KeepAliveTask;

import java.util.Hashtable;

/**
 * This class handles a page to display the general data of the UPS
 */
public final class GeneralPage implements WapResource {

  private Hashtable<String, String> values;
  private static KeepAliveTask context;

  public GeneralPage(KeepAliveTask task) {
    context = task;
  }

  @Override
  public final void handleExchange(WspRequest wspRequest, WspResponse wspResponse) {
    // No header bytes are written here, and getValues returns null until the first exchange.
    values = new Hashtable<String, String>();

    values.put("swver", "");

    values.put("VA", (0) + " VA");
    values.put("W", (0) + " W");

    // Produces "0 V, 0 Ah".
    values.put("V", (0) + " V, " + 0 + " Ah");
  }

  @Override
  public final String getPath() {
    return "general.wmlc";
  }

  @Override
  public final Hashtable getValues() {
    return values;
  }

}
