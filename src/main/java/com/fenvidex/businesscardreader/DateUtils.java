package com.fenvidex.businesscardreader;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class DateUtils {
	private static String LOG_TAG="DateUtils";
	
	/**
	 * convertTrimLocaleDateToUTC
	 * @param pUTCTime UTC
	 * @param timeHour The hour of the Time
	 * @param timeMinute The minute of the Time
	 * @param timeSecond The second of the Time
	 * @return utc (trim time)
	 */
	public static long convertTrimLocaleDateToUTC(long pUTCTime, int timeHour, int timeMinute, int timeSecond) {
		// clear() zeroes every field, milliseconds included, so only the date and the given time
		// remain.
		GregorianCalendar calendar = new GregorianCalendar();
        calendar.clear();
        
        SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd");
        // The date is taken in the default time zone and recombined with the given hour, minute
        // and second in that same zone.
        String s=df.format(pUTCTime);
        String[] a=s.split("-");
        // Calendar months are zero-based, hence the -1.
        calendar.set(Integer.parseInt(a[0]), Integer.parseInt(a[1])-1, Integer.parseInt(a[2]),timeHour,timeMinute,timeSecond);
      
        
         df=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Log.e(LOG_TAG,"sendToSalesForceCrm; dt = "+df.format(calendar.getTimeInMillis()));
        Log.e(LOG_TAG,"sendToSalesForceCrm; dt 2 = "+df.format(calendar.getTimeInMillis()+DateUtils.getMilisecOffsetTimeZone()));
        return calendar.getTimeInMillis();
	}
	/**
	 * getAtomicTime - reads the time from the daytime service and converts it to local time
	 */
	public static GregorianCalendar getAtomicTime() throws java.io.IOException
	{
	  GregorianCalendar greg=null;
	  Socket socket = null;
	  BufferedReader in = null;
	  String s;
	  try
	  {
	     // the daytime service (RFC 867) named by the settings daytime_server / daytime_port
	     Context context = BaseBusinessCardReaderApplication.getAppContext();
	     socket = new Socket(context.getString(R.string.daytime_server), context.getResources().getInteger(R.integer.daytime_port));
	     in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	     while (true)
	     {
	         s = in.readLine();
	         // Lines before the one holding "*" are skipped; a reply that ends before it is an IOException.
	         if (s == null) throw new IOException("daytime reply ended before the \"*\" line");
	         if ( s.indexOf("*")>-1)
	         {
	            break;
	          }
	     }
	     /*
	            Line format (example: 49241 02-09-20 18:15:18 50 0 0 842.8 UTC(NIST) *)
	               02-09-20 (yy-mm-dd) = UTC date
	               18:15:18 (hh:mm:ss) = UTC time
	        */
	        Log.i(LOG_TAG,"atomicTime = "+s);
	        String[] atomicTimeString = s.split(" ");
	        greg = new GregorianCalendar();
	        String[] date=atomicTimeString[1].split("-");
	        // The year has two digits, so 2000 is added: "02" becomes 2002.
	        greg.set(Calendar.YEAR, Integer.parseInt(date[0])+2000);
	        greg.set(Calendar.MONTH, Integer.parseInt(date[1])-1);
	        greg.set(Calendar.DATE, Integer.parseInt(date[2]));
	        TimeZone tz=TimeZone.getDefault();
	        Boolean b=tz.inDaylightTime( new Date() );
	        int dt;
	        int dst=tz.getDSTSavings();
	        // The DST saving counts only while daylight time is in effect now.
	        if(!tz.inDaylightTime( new Date() )) {dt=0;}else{dt=dst;}
	        Log.i(LOG_TAG,String.format("getRawOffset %d   getDSTSavings %d (%s) ",tz.getRawOffset(),tz.getDSTSavings(),b));
	        int so=dt+tz.getRawOffset();
	        // Example: a raw offset of 3600000 plus a DST saving of 3600000 gives 2 hours.
	        so=so/3600000; //hours
	        date=atomicTimeString[2].split(":");
	        // The calendar is lenient, so an hour past 23 rolls into the next day. Hour 23 plus an
	        // offset of 2 becomes 01:00 on the following date.
	        greg.set(Calendar.HOUR_OF_DAY, Integer.parseInt(date[0])+so);
	        greg.set(Calendar.MINUTE, Integer.parseInt(date[1]));
	        greg.set(Calendar.SECOND, Integer.parseInt(date[2]));
	        greg.add(Calendar.MINUTE, (dt+tz.getRawOffset())/60000%60); // the offset's part below an hour (+5:30)
	    } finally{
	        if (in!= null) {in.close();}
	        if (socket !=null) {socket.close();}
	     }
	    return greg;
	 }
	
	/**
	 * getMilisecOffsetTimeZone
	 * @return offset of the default time zone from UTC now, in milliseconds
	 */
	public static int getMilisecOffsetTimeZone(){
		return TimeZone.getDefault().getOffset( (new Date()).getTime() );
	}
	
	//if  0 -> incorrect, if 1 -> correct, if -1 -> fail (not atomic time)
	public static int isMegaplanTimeCorect() throws java.io.IOException{
		int rez=1;
		try{
			// Only IOException maps to -1. Errors while parsing the reply propagate to the caller.
			Date dtAtomic=getAtomicTime().getTime();
			Date dtNow=new Date();
			long l=Math.abs(dtNow.getTime()-dtAtomic.getTime());  //milisecons
			l=l/1000/60;              //minuts
			SimpleDateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Log.i(LOG_TAG,"atomic time = "+df.format(dtAtomic)+"\nnow time = "+df.format(dtNow)+"\n dif (min) = "+l);
			// Example: clocks 15 minutes apart give 0. A gap of 14 minutes 59 seconds truncates to
			// 14 and gives 1.
			rez=l>14? 0:1;
			}catch(java.io.IOException e){
				Log.e(LOG_TAG,"exception : "+e.getMessage());
				rez=-1;
			}
		return rez;
	}
	
	/**
	 * isNowOverDate
	 * @param dt - date like YYYYMMDD
	 * @return is now date > date
	 */
	public static boolean isNowOverDate(String dt){
		// Unparseable input leaves the result true.
		boolean b=true;
		try{
			SimpleDateFormat df=new SimpleDateFormat("yyyyMMdd");
			// The parsed date is local midnight, so any moment of that same day already counts as
			// over.
			Date dtt=df.parse(dt);
			b=new Date().getTime()>dtt.getTime();
		}catch(Exception e){
			Log.e(LOG_TAG,"isNowOverDate E: "+e.getMessage());
		}
		return b;
	}
}
