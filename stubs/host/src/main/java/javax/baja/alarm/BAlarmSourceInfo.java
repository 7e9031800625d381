// Stand-in of the station framework's alarm source settings.
package javax.baja.alarm;

import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;
import javax.baja.util.BFormat;

public class BAlarmSourceInfo extends BComponent
{
  public static final Type TYPE = Sys.loadType(BAlarmSourceInfo.class);

  @Override
  public Type getType() { return TYPE; }

  public BFormat getSourceName() { return sourceName; }

  public void setSourceName(BFormat v) { sourceName = v; }

  public BFormat getToOffnormalText() { return toOffnormalText; }

  public void setToOffnormalText(BFormat v) { toOffnormalText = v; }

  public BFormat getToNormalText() { return toNormalText; }

  public void setToNormalText(BFormat v) { toNormalText = v; }

  /**
   * These are plain fields here, so setting one fires no change event, unlike the framework's
   * component properties.
   */
  private BFormat sourceName = BFormat.make("");
  private BFormat toOffnormalText = BFormat.make("");
  private BFormat toNormalText = BFormat.make("");
}
