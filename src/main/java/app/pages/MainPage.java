package app.pages;

import wap.WspRequest;
import wap.WspResponse;
import wap.WapResource;

import keepalive.KeepAliveTask;

import java.util.Hashtable;

/**
 * This class handles the main page with the model and name of the UPS
 */
public final class MainPage implements WapResource {

  private Hashtable<String, String> values;
  /**
   * Static, shared and replaced by each new MainPage.
   */
  private static KeepAliveTask context;

  public MainPage(KeepAliveTask task) {
    context = task;
  }

  @Override
  public final void handleExchange(WspRequest wspRequest, WspResponse wspResponse) {
    // This page writes no header bytes, unlike the others.
    values = new Hashtable<String, String>();
    // Nothing here supplies the model and name, so both are left empty.
    values.put("model", "");
    values.put("name", "");
  }

  @Override
  public final String getPath() {
    return "main.wmlc";
  }

  @Override
  public final Hashtable getValues() {
    return values;
  }

}
