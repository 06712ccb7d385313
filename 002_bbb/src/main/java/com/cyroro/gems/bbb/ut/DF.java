package com.cyroro.gems.bbb.ut;

import com.cyroro.gems.utl.CU;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date Functions
 * 
 * getEpoch(String sTS)							yyyy-MM-dd HH:mm:ss to Epoch secs
 * getNowAsEpoch()								current time as Epoch secs
 *
 * asStdDate(long mMS)							long millisecond time as "yyyy-MM-dd HH:mm:ss"
 * execTime(long mMS)							a millisecond count 1234 to "1.234ms"
 * 
 * epochAsStdDate(int nEpoch)					an integer epoch as "yyyy-MM-dd HH:mm:ss"
 * 
 * asEpoch(long mEpoch)							a long millisecond time converted to int secs
 * 
 * ago(int nEpoch)								2 mins ago, 30 days ago, 32 hours ago, etc. 
 * 
 * when(int nEpoch)								Thu Feb 09, 2012 04:20pm
 * 
 * asDateRange(int s, int e)					<start> to <stop>
 * asDateRange(long, String)
 * 
 * asMonYear(int)								MMM yyyy (no timestamp)
 * 
 *
 */
public final class DF {

	/**
	 * private on this file. Not to be an object
	 */
	private DF() {
	}

	/**
	 * Convert a Std Date to Epoch fmt
	 */
	public static int getEpoch(String sTS) throws Exception {
		
		// A new SimpleDateFormat per call because the class is not thread-safe; parsing uses the
		// default time zone and throws on text not in this pattern.
		SimpleDateFormat oInpSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date oDate = oInpSDF.parse(sTS);	
				
		// Int seconds hold times only up to 2147483647, early 2038; later instants wrap to
		// negative.
		return (int) (oDate.getTime() / 1000);					// Epoch in secs
		
	}
	
	
	
	/**
	 * takes current time as java Date and convert to int secs before return.
	 * 
	 * @return an integer seconds epoch currently in time.
	 */
	public static int getNowAsEpoch() throws Exception {
		
		Date oDate = new Date();
		
		return (int) (oDate.getTime() / 1000);					// Epoch in secs
		
	}
	
	
	/**
	 * Input a millisecond timestamp and return a std date as string. 
	 * 
	 * @param mMS
	 * @return a formatted date string as "yyyy-MM-dd HH:mm:ss" (SDF)
	 * @throws Exception
	 */
	public static String asStdDate(long mMS) throws Exception {
		return asStdDate(new Date(mMS));
	}


	public static String asStdDate(Date oDate) throws Exception {
		SimpleDateFormat oSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return oSDF.format(oDate);
	}


	/**
	 * Input an epoch date in whole seconds and return a formatted view
	 * 
	 * @param nEpoch the number of seconds
	 * @return a formatted date string as "yyyy-MM-dd HH:mm:ss" (SDF)
	 * @throws Exception
	 */
	public static String epochAsStdDate(int nEpoch) throws Exception {
		// The 1000L makes this a long multiply; in int, any epoch past about 2147483 seconds would
		// overflow.
		Date oDate = new Date(nEpoch * 1000L);
		return asStdDate(oDate);
	}


	/**
	 * Input a millisecond count and return it as seconds with 3 decimals
	 * 
	 * @param mMS
	 * @return a formatted string as "secs.mmmms"
	 * @throws Exception
	 */
	public static String execTime(long mMS) throws Exception {
		
		// Zero and negative counts both give "0.0ms".
		if (mMS <= 0L) return "0.0ms";
		
		int nSecs = (int) (mMS / 1000L);
		// 1234 gives nSecs 1 and nMS 1234, so "234" and "1.234ms"; 5 gives 1005, so "0.005ms".
		int nMS = (int) (1000L + (mMS % 1000L));	// leading 1 keeps zero padding, cut off below

		StringBuffer oSB = new StringBuffer();
		oSB.append("" + nSecs);
		oSB.append(".");
		oSB.append(("" + nMS).substring(1));
		oSB.append("ms");
	
		return oSB.toString();
	}


	/**
	 * convenience for typecasting. Cuts off the milliseconds port of date. Use with care.
	 * 
	 * @param mLong
	 * @return
	 */
	public static int asEpoch(long mLong) {
		// Division truncates, so 1999 ms gives 1.
		return (int) (mLong / 1000L);
	}


	/**
	 * This function will describe the time between nEpoch and now()
	 * in minutes, hours or days.
	 * 
	 * @param nEpoch
	 * @return
	 * @throws Exception
	 */
	public static String ago(int nEpoch) throws Exception {
		int nNow = (int) (new java.util.Date().getTime() / 1000L);
		// A future nEpoch gives a negative nDiff, which lands in the minute branch.
		int nDiff = nNow - nEpoch;
		
		// An unset or zero epoch is reported as "0 secs ago" instead of the time since 1970.
		if (nEpoch <= 0) return "0 secs ago";
		
		String sUnit = "";
		int n = 0;
		// 90 secs gives "1 min", 7200 gives "2 hours", 129600 gives "1 day"; all divisions
		// truncate.
		if ( nDiff < 7200 ) { n = nDiff / 60; sUnit = "min"; }			// the first 2 hours are '120' minutes ago
		else if ( nDiff < 129600 ) {n = nDiff / 3600; sUnit = "hour"; }	// second interval will be hours (86400 + 43200 = 129600 secs)
		else {n = nDiff / 86400; sUnit = "day"; }
		
		
		StringBuffer oSB = new StringBuffer();
		oSB.append("" + n);
		// Non-breaking spaces keep the phrase on one line in HTML.
		oSB.append("&nbsp;");
		oSB.append(sUnit);
		// Only exactly 1 is singular, so 0 reads "0 mins".
		oSB.append(n==1?"":"s");		// add 's' for plurals
		oSB.append("&nbsp;ago");
		
		return oSB.toString();
	}


	/**
	 * when(int) - Similar to an Epoch and ago, but it returns a date that is Java string formatted
	 * as "EEE MMM dd, yyyy hh:mma" ie "Thu Feb 09, 2012 04:20pm". Note that a date past 2038
	 * cannot be represented in an int Epoch.
	 * 
	 * @param nStart
     * @return
	 * @throws Exception
	 */
	public static String when(int nStart) throws Exception {
		Date oStart = new java.util.Date(nStart * 1000L);

		SimpleDateFormat oSDF = new SimpleDateFormat("EEE MMM dd, yyyy hh:mma");
		String sDate1 = oSDF.format(oStart);

		// Only the last two characters, the AM/PM marker, are lowered: "04:20PM" becomes
		// "04:20pm".
		sDate1 = sDate1.substring(0, sDate1.length() - 2) + sDate1.substring(sDate1.length() - 2).toLowerCase();

		return CU.REPLALL(sDate1, " ", "&nbsp;");
	}


	public static int getStartDate(long mDateRange) throws Exception {
		// A date range packs the start epoch in the high 32 bits and the stop epoch in the low 32
		// bits.
		return (int) (mDateRange >> 32);
	}


	public static int getStopDate(long mDateRange) throws Exception {
		// The int cast keeps only the low 32 bits, the stop epoch.
		return (int) (mDateRange & (long) 0xffffffff);
	}


	/**
	 * Similar to DF.When, but has 2 params and can do something such as:
	 * 
	 * Sep&nbsp;01,&nbsp;2014&nbsp;midnight&nbsp;to&nbsp;10:00pm 
	 * 
	 * @param nStart begin of range
	 * @param nStop end of range
	 * @return
	 */
	public static String asDateRange(int nStart, int nStop ) throws Exception {
		return asDateRange(nStart, nStop, "&nbsp;to&nbsp;");
	}


	public static String asDateRange(long mDateRange, String sTo) throws Exception {
		return asDateRange((int) (mDateRange >> 32), (int) (mDateRange & (long) 0xffffffff), sTo);
	}


	/**
	 * Time span like: "Sep&nbsp;01,&nbsp;2014&nbsp;09:00am" + sTo + "10:00pm"
	 * @param nStart begin epoch
	 * @param nStop end epoch
	 * @param sTo separator string
	 * @return the start date, and if nStop is later, sTo and the stop date (without its day if the same day)
	 */
	public static String asDateRange(int nStart, int nStop, String sTo) throws Exception {
		Date oStart = new Date(nStart * 1000L);

		SimpleDateFormat oSDF = new SimpleDateFormat("MMM dd, yyyy hh:mma");

		String sDate1 = oSDF.format(oStart);
		sDate1 = sDate1.substring(0, sDate1.length() - 2) + sDate1.substring(sDate1.length() - 2).toLowerCase();
		// Removing 8 characters drops " 12:00am" with its leading space: "Sep 01, 2014 12:00am"
		// becomes "Sep 01, 2014 midnight".
		if (sDate1.endsWith("12:00am")) sDate1 = sDate1.substring(0, sDate1.length() - 8) + " midnight";
		if (sDate1.endsWith("12:00pm")) sDate1 = sDate1.substring(0, sDate1.length() - 8) + " noon";

		String sDate2 = "";

		// When the stop is equal to or earlier than the start, only the start is shown.
		if (nStop > nStart) {
			Date oStop = new java.util.Date(nStop * 1000L);
			sDate2 = oSDF.format(oStop);

			sDate2 = sDate2.substring(0, sDate2.length() - 2) + sDate2.substring(sDate2.length() - 2).toLowerCase();
			
			if (sDate2.endsWith("12:00am")) sDate2 = sDate2.substring(0, sDate2.length() - 8) + " midnight";
			if (sDate2.endsWith("12:00pm")) sDate2 = sDate2.substring(0, sDate2.length() - 8) + " noon";

			// if the sDate2 day matches sDate1, then lop it off and just report the time and not the full date
			if (sDate1.length() >= 14 && sDate2.startsWith(sDate1.substring(0, 13))) sDate2 = sDate2.substring(13);
			
		}

		String sRet;
		if (sDate2.length() > 0) {
			sRet = sDate1 + sTo + sDate2;
		} else {
			sRet = sDate1;
		}

		return CU.REPLALL(sRet, " ", "&nbsp;");
	}


	/**
	 * Format an date in the form "Nov 2014". No time stamp
	 * @param nEpoch
	 * @return formatted string
	 * @throws Exception
	 */
	public static String asMonYear(int nEpoch) throws Exception {
		Date oStart = new Date(nEpoch * 1000L);

		SimpleDateFormat oSDF = new SimpleDateFormat("MMM yyyy");

		String sDate1 = oSDF.format(oStart);
		return CU.REPLALL(sDate1, " ", "&nbsp;");
	}


	/**
	 * Format an date in the form "Nov-08". No time stamp or year
	 * @param nEpoch
	 * @return formatted string
	 * @throws Exception
	 */
	public static String asMonDay(int nEpoch) throws Exception {
		Date oStart = new Date(nEpoch * 1000L);

		SimpleDateFormat oSDF = new SimpleDateFormat("MMM-dd");

		return oSDF.format(oStart);
	}


	
	/**
	 * Format an date in the form "yyyy-MMM-dd". No time stamp
	 * @param nEpoch
	 * @return formatted string
	 * @throws Exception
	 */
	public static String asYMD(int nEpoch) throws Exception {
		Date oStart = new Date(nEpoch * 1000L);

		SimpleDateFormat oSDF = new SimpleDateFormat("yyyy-MMM-dd");

		return oSDF.format(oStart);
	}

	
	/**
	 * Input: start time and stopping time and calculate a number of minutes between the two.
	 * @param nStart a start epoch time
	 * @param nStop a stop epoch time
	 * @return a string containing the whole minutes of the stop date minus start date, "00" if start is after stop
	 * @throws Exception
	 */
	public static String calcMins(int nStart, int nStop) throws Exception {
		// Equal times give "0"; whole minutes only, so 119 secs gives "1".
		if (nStart > nStop) return "00";
		
		int nMins = (nStop - nStart) / 60;

		return "" + nMins;
	}

}
