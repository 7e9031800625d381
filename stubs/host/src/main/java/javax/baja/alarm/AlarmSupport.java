// Stand-in of the station framework's alarm support. The stand-in alarm service only reports each
// transition through the "alarm" logger, which the station prints.
package javax.baja.alarm;

import java.util.logging.Logger;

import javax.baja.sys.BComponent;
import javax.baja.sys.BFacets;
import javax.baja.sys.Context;

public class AlarmSupport
{
  public AlarmSupport(BComponent source, BAlarmSourceInfo info)
  {
    this.source = source;
    this.info = info;
  }

  public void newOffnormalAlarm(BFacets alarmData)
  {
    log.warning(() -> "Alarm offnormal: " + info.getSourceName() + " (" + source.getName() + "): " + info.getToOffnormalText());
  }

  public void toNormal(Context cx)
  {
    log.info(() -> "Alarm normal: " + info.getSourceName() + " (" + source.getName() + "): " + info.getToNormalText());
  }

  private final BComponent source;
  private final BAlarmSourceInfo info;
  private static final Logger log = Logger.getLogger("alarm");
}
