/*
 * An ExchangeHandler that also reports its path and a table of values.
 */
package wap;

import java.util.Hashtable;

public interface WapResource extends ExchangeHandler
{
  public String getPath();
  
  public Hashtable getValues();
}
