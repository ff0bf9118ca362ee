/*
 * Returns now plus one hour, with seconds taken from starttime: second 20 at 10:05:40 gives
 * 11:05:20.
 */
package utility;

import java.util.Calendar;

public class ExpiryTime {
	public static Calendar get(Calendar starttime){
		Calendar enttime = Calendar.getInstance();
		enttime.set(Calendar.SECOND, 
				(starttime.get(Calendar.SECOND) + 3600));
		return enttime;
	}
	
}
