/*
 * Date helpers that share one formatter producing 12-character day-month-year-hour-minute-second
 * strings, and shift dates by the device's current zone offset.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    private final static SimpleDateFormat formatter=new SimpleDateFormat("ddMMyyHHmmss");
    public static String format(Date date){
        return formatter.format(date);
    }
    public static Date adjustForTimeZone(final Date d) {
        if (null == d) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        // Subtracts the current zone plus DST offset. At UTC+2, 14:00 becomes 12:00.
        int tzOffset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        return new Date(d.getTime()-(tzOffset));
    }
}
