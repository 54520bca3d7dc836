package br.com.telvonex.alarme.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class UTCTimeUtil {

	/**
	 * 12 digits, no separators: day, month, two-digit year, 24-hour hour, minute, second. Uses the
	 * default time zone.
	 */
	static private final SimpleDateFormat SDF = new SimpleDateFormat("ddMMyyHHmmss");

	static public String formatDate(Date utcDate){
		return SDF.format(utcDate);
	}

	static public Date toUTCDate(Date date){

		if (date == null){
			return null;
		}

		Calendar cal = Calendar.getInstance();
		int GMT_Offset = cal.get(Calendar.ZONE_OFFSET);
		int DaylightOffset = cal.get(Calendar.DST_OFFSET);

		// Offsets are read for the current moment, not for date.
		return new Date(date.getTime() - (GMT_Offset + DaylightOffset));
	}
}
