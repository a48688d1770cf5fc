/*
 * Groups small static helpers: exception-swallowing close, sleep and wait wrappers, a bit-flag
 * object for controlling a worker thread, a one-slot object handoff, UTF-8 stream, string and file
 * copying, date conversion to a fixed server text format, color and random-number math, path and
 * substring search, and thin wrappers over Android Uri and Bundle. MHThreadCtrlFlag builds on
 * MHFlag's synchronized bit operations, and its instances hold the state shared between a
 * controlling thread and a worker. Shared static state lives in the MHTransientStore slot and the
 * MHMath Random. The string search helpers return MHRange, which MHUrl.parsePhpParamsTo uses to
 * find the query part. MHString's file helpers route through MHStream.
 */
package net.pritenia.adaptation.elements;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.URLUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.security.InvalidParameterException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MHUtils {
	public static String emptyIfnull(String aStr) {
		return aStr == null ? "" : aStr;
	}

	/**
	 * A null argument is skipped, and any exception from close is swallowed, so this can sit in
	 * finally blocks without hiding an earlier exception.
	 */
	public static void closeNignoreException(Closeable aObj) {
		if (aObj != null) {
			try {
				aObj.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * An interrupt ends the sleep early; the InterruptedException is swallowed and the thread's
	 * interrupted status, cleared by Thread.sleep when it throws, is not restored.
	 */
	public static void sleepNignoreException(long aMs) {
		try {
			Thread.sleep(aMs);
		} catch (InterruptedException e) {}
	}

	/**
	 * The caller must hold aObj's monitor, or wait throws IllegalMonitorStateException, which is
	 * not caught here. A negative aMs waits with no timeout, and so does zero, because
	 * Object.wait(0) means wait forever.
	 */
	public static void waitNignoreException(Object aObj, long aMs) {
		try {			
			if (aMs < 0) {
				aObj.wait();
			} else {
				aObj.wait(aMs);
			}
		} catch (InterruptedException e) {}
	}

	/**
	 * Callback that MHThreadCtrlFlag.cancel invokes, so a worker can react to cancellation without
	 * polling the flag.
	 */
	public interface MHCancellable {
		public void setCancelFlag();
	}

	/**
	 * Bits: CANCEL 1, STOPPED 2, WAIT 4; a new flag starts stopped. The controller calls start,
	 * later cancel or sendCancelNWait; the worker polls cancelled and reports its end with
	 * stopNnotify or stopNotifySent, waking waiters. WAIT works as a one-shot wake signal: wakeup
	 * clears it, waitFor and sleepIfNothing2do block only while it is set, then set it again.
	 */
	public static class MHThreadCtrlFlag extends MHFlag {
		private int CANCEL = 1;
		private int STOPPED = 2;
		private int WAIT = 4;
		/**
		 * Created lazily on first lock or tryLock; it is separate from the object monitor used by
		 * wait and notify.
		 */
		ReentrantLock iLock = null;
		MHUtils.MHCancellable iMHCancellable = null;
		
		public MHThreadCtrlFlag() {
			super();
			iFlag = STOPPED;
		}
    	
		/**
		 * Only the creation is synchronized, so concurrent first callers share one lock; blocking
		 * on iLock happens outside the monitor, so start, wakeup and the other synchronized
		 * methods stay callable meanwhile.
		 */
		public void lock() {
			synchronized (this) {
				if(iLock == null) iLock = new ReentrantLock();
			}
			iLock.lock();
		}
		
		/**
		 * Does nothing if no lock was ever created; ReentrantLock.unlock throws
		 * IllegalMonitorStateException if the caller does not hold it.
		 */
		public void unlock() {
			if(iLock != null) iLock.unlock();
		}
		
		/**
		 * Never blocks; returns 0 when the lock was taken and 1 when another thread holds it, the
		 * opposite sense of a boolean.
		 */
		public int tryLock() {
			synchronized (this) {
				if(iLock == null) iLock = new ReentrantLock();
			}
			return iLock.tryLock() ? 0 : 1;
		}
		
    	public void setWaitBit() {
    		setBits(WAIT);
    	}
		
    	/**
    	 * True when STOPPED, CANCEL or both are set: flag values 1, 2 and 3 give true, a flag
    	 * holding only WAIT (4) gives false.
    	 */
    	public boolean wouldNeedRestart() {
    		return atLeastOneBit(STOPPED | CANCEL);
    	}
    	
    	/**
    	 * Clears both lifecycle bits but leaves WAIT alone, and wakes every thread waiting on this
    	 * flag's monitor, including ones in waitIfnotStopped and waitFor.
    	 */
    	public synchronized void start() {
    		clearBits(STOPPED | CANCEL);
    		notifyAll();
    	}
    	
    	/**
    	 * The bit is set before the callback runs, so a worker checking cancelled from inside the
    	 * callback already sees it.
    	 */
    	public void cancel() {
    		setBits(CANCEL);
    		if(iMHCancellable != null) iMHCancellable.setCancelFlag();
    	}
    	
    	public boolean cancelled() {
    		return checkBits(CANCEL);
    	}
    	
    	public void stop() {
    		setBits(STOPPED);
    	}
    	
    	public boolean stopped() {
    		return checkBits(STOPPED);
    	}
    	
    	public synchronized void stopNnotify() {
    		stop();
    		notifyAll();
    	}

    	/**
    	 * Blocks until the worker calls stopNnotify; the wait is not in a loop, so any notifyAll
    	 * on this flag, such as from start, also ends it.
    	 */
    	public void sendCancelNWait() {
    		cancel();
    		waitIfnotStopped();
    	}
    	
    	/**
    	 * Checking and waiting under one monitor means a stopNnotify cannot slip in between the
    	 * check and the wait and be missed.
    	 */
    	public synchronized void waitIfnotStopped() {
    		if(!stopped()) MHUtils.waitNignoreException(this, -1);
    	}
    	
    	/**
    	 * Worker's polling point: when a cancel is pending it marks the flag stopped, wakes
    	 * waiters and returns true so the worker can exit.
    	 */
    	public boolean stopNotifySent() {
    		if(cancelled()) {
				stopNnotify();
				return true;
			}
			return false;
    	}
    	
        /**
         * If wakeup cleared WAIT earlier the call returns at once, consuming that wakeup;
         * otherwise it waits up to aMillisecs (0 means no timeout). Either way WAIT is set again.
         * Since a new flag lacks WAIT, the first call returns immediately; wakeup then
         * waitFor(1000) returns at once, a second waitFor waits up to 1000 ms.
         */
        public synchronized void waitFor(long aMillisecs) {
			if(checkBits(WAIT)) {
				try {
					wait(aMillisecs);
				} catch (InterruptedException e) {}
			}
    		setBits(WAIT);
		}
        
		/**
		 * Same one-shot rule as waitFor but with no timeout, and an interrupt propagates instead
		 * of being swallowed.
		 */
		synchronized public void sleepIfNothing2do() throws InterruptedException {
			if(checkBits(WAIT)) wait();
    		setBits(WAIT);
		}
    	
		/**
		 * notify wakes only one waiter, so with several threads waiting on the same flag one
		 * wakeup releases one of them.
		 */
		synchronized public void wakeup() {
			clearBits(WAIT);
			notify();
		}
    	
    	public void setCancellable(MHCancellable aMHCancellable) {
    		iMHCancellable = aMHCancellable;
    	}
	}

	/**
	 * Every read masks with 0xffffff, so bits 24 to 31 can be set but never count in checks or
	 * get.
	 */
	public static class MHFlag {
		protected volatile int iFlag = 0;

		/**
		 * True only when all mask bits are set: flag 3 with mask 3 is true, flag 2 with mask 3 is
		 * false; a mask of 0 is always true.
		 */
		public final synchronized boolean checkBits(int aMask) { return (iFlag & 0xffffff & aMask)==aMask; }
		public final synchronized boolean atLeastOneBit(int aMask) { return (iFlag & 0xffffff & aMask)!=0; }		
		public final synchronized int get() { return iFlag & 0xffffff; }

		public final synchronized void setBits(int aMask) { iFlag |= aMask; }
		public final synchronized void clearBits(int aMask) { iFlag &= ~aMask; }
	}

	/**
	 * Single static slot for passing one object between components; set refuses a second object
	 * until clear is called, and get does not empty the slot.
	 */
	public static class MHTransientStore {
		static private Object iTransientStore = null;

		/**
		 * Throws InvalidParameterException while the slot is occupied; storing null is allowed and
		 * leaves the slot empty.
		 */
		static public synchronized void set(Object aObj) throws Exception {
			if (iTransientStore != null)
				throw new InvalidParameterException("iTransientStore != null");
			iTransientStore = aObj;
		}

		/**
		 * Returns null when the slot is empty or holds another type; a mismatch is logged and the
		 * object stays stored. Subclass instances pass the isInstance test.
		 */
		static public synchronized Object get(Class<?> aExpectedClass) {
			if (iTransientStore != null  && !aExpectedClass.isInstance(iTransientStore)) {
				Log.i(MHTransientStore.class.getSimpleName() + ".get()", "Expected:" + aExpectedClass.getSimpleName() 
						+ ",stored:" + iTransientStore.getClass().getSimpleName());
				return null;
			}
			return iTransientStore;
		}

		static public synchronized void clear() {
			iTransientStore = null;
		}
	}

	public static class MHStream {
		static public final int COPY_BUFFER_SIZE = 2048;

		/**
		 * Decodes aIn as UTF-8 in 2048-char chunks and returns null for a null stream; the reader,
		 * and with it aIn, is closed only after the loop finishes.
		 */
		public static String stringFrom(InputStream aIn) throws Exception {
			if (aIn != null) {
				Writer writer = new StringWriter();
	
				char[] buffer = new char[COPY_BUFFER_SIZE];
	
				Reader reader = new InputStreamReader(aIn, "utf-8");
	
				while (true) {
					int n = reader.read(buffer);
					if (n == -1)
						break;
					writer.write(buffer, 0, n);
				}
				MHUtils.closeNignoreException(reader);
				return writer.toString();
			}
			return null;
		}

		/**
		 * Does nothing when aOut is null. Closing the OutputStreamWriter flushes the encoded text
		 * and also closes aOut, so aOut cannot take further writes afterwards.
		 */
		public static void appendStringTo(String aS, OutputStream aOut) throws Exception {
			if (aOut != null) {
				Reader reader = new StringReader(aS);
	
				char[] buffer = new char[COPY_BUFFER_SIZE];
	
				Writer writer = new OutputStreamWriter(aOut, "utf-8");
	
				while (true) {
					int n = reader.read(buffer);
					if (n == -1)
						break;
					writer.write(buffer, 0, n);
				}
                writer.close();
                aOut.flush();				
			}
		}

		/**
		 * Copies until end of stream, then flushes aTo; neither stream is closed, and a blocking
		 * source blocks this call.
		 */
		public static void copy(InputStream aFrom, OutputStream aTo) throws IOException {
			final byte[] tmpData = new byte[COPY_BUFFER_SIZE];
			while (true) {
				int cnt = aFrom.read(tmpData, 0, COPY_BUFFER_SIZE);
				if (cnt == -1)
					break;
				aTo.write(tmpData, 0, cnt);
			}
			aTo.flush();
		}

		public static void writeByteArrayTo(OutputStream aOut, byte[] aBa) throws Exception {
			copy(new ByteArrayInputStream(aBa), aOut);
		}
		
		/**
		 * aIn is closed whether or not the copy succeeds; a copy exception then propagates.
		 */
		public static byte[] readToByteArray(InputStream aIn) throws Exception {
			final ByteArrayOutputStream out = new ByteArrayOutputStream(COPY_BUFFER_SIZE);
			try {
	    	      copy(aIn, out);
	    	    }
	    	    finally {
	    	      closeNignoreException(aIn);
	    	    }
	    	    return out.toByteArray();
		}
		
		/**
		 * Any failure, such as a missing file, yields null; the stream is closed by the overload
		 * it is passed to.
		 */
		public static byte[] readToByteArray(String aFilename) {
			InputStream fin;
			byte[] bs = null;
			try {
				fin = new FileInputStream(aFilename);
				bs = readToByteArray(fin);
			} catch (Exception e) {}
			return bs;
		}
	}

	public static class MHLog {
		public static String OBJ_METHOD_TAG(Object aThis) {
			return aThis.getClass().getSimpleName();
		}

		/**
		 * A null message is logged as an empty string.
		 */
		public static void i(String aTag, String aMsg) {
			Log.i(aTag, aMsg != null ? aMsg : "");
		}
	}

	public static class MHDate {
		/**
		 * Date and time run together with no separator: the day digits are followed directly by
		 * the hour.
		 */
		final static String FORMAT = "yyyy-MM-ddHH:mm:ss";

		public static long getCurrentTs() {
			return System.currentTimeMillis() / 1000;
		}

		/**
		 * A null aLater means now. The gap is cut into whole 24-hour blocks truncated toward zero:
		 * 47 hours gives 1, minus 47 hours gives -1.
		 */
		public static long calcDayDifference(Date aEarlier, Date aLater) {
			GregorianCalendar earlier = new GregorianCalendar();
			GregorianCalendar later = new GregorianCalendar();
			if (aLater != null)
				later.setTime(aLater);
			earlier.setTime(aEarlier);
			long milis2 = later.getTimeInMillis();
			long milis1 = earlier.getTimeInMillis();
			return (milis2 - milis1) / (24 * 60 * 60 * 1000);
		}

		/**
		 * Adds calendar days in the default time zone, keeping the local time of day; a negative
		 * aDays moves back.
		 */
		public static Date addDays(int aDays, Date toDate) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(toDate);
			cal.add(Calendar.DATE, aDays);
			return cal.getTime();
		}

		// Convert from server string representation to Date object
		@SuppressLint("SimpleDateFormat")
		public static Date parseFromServer(String aDate, boolean bUtc) {
			// Every run of ASCII letters is removed before parsing, so a form with a T between
			// date and time and a trailing Z fits FORMAT. A parse failure returns null. With bUtc
			// the text is read as UTC: parsing took it as local time, and adding the zone offset
			// moves it to the UTC instant.
			final SimpleDateFormat dataF = new SimpleDateFormat(FORMAT);
			String sdt = aDate.replaceAll("[A-Za-z]+" , "");
			Date dt = null;
			try {
				dt = dataF.parse(sdt);
			} catch (Exception e) {}
			if(bUtc && dt != null) {
				long ms = dt.getTime();
				ms = local2gmt(ms);
				dt.setTime(ms);				
			}
			return dt;
		}

    	/**
    	 * Uses the default zone's raw offset, without daylight saving; in a zone at UTC+2 this
    	 * adds 7,200,000 ms, and gmt2local subtracts the same.
    	 */
    	public static long local2gmt(final long tmMillisec) {
    	    final long offset = new GregorianCalendar().get(Calendar.ZONE_OFFSET);
    	    return tmMillisec + offset;
    	}
    	 
    	public static long gmt2local(final long tmMillisec) {
    	    final long offset = new GregorianCalendar().get(Calendar.ZONE_OFFSET);
    	    return tmMillisec - offset;
    	}
    	
		// Convert from Date object to server string
		@SuppressLint("SimpleDateFormat")
		public static String formatToServer(Date aDate) {
			// Formats in the default time zone with no UTC step, so a string read by
			// parseFromServer with bUtc true does not come back unchanged.
			final SimpleDateFormat dataF = new SimpleDateFormat(FORMAT);
			// Fixed fallback date when none is given
			return aDate == null ? "2000-01-0000:00:00" : dataF.format(aDate);
		}

		public static String formatToDisplay(Date aDate) {
			// Locale-dependent long date style, no time of day; null gives the fixed text Not set.
			final DateFormat dataF = DateFormat.getDateInstance(DateFormat.LONG);
			return aDate == null ? "Not set" : dataF.format(aDate);
		}

		public static long timeIntervalSince1970() {
			return new Date().getTime()/1000;
		}
		
		/**
		 * Integer division truncates toward zero, so -1500 ms gives -1.
		 */
		public static long timeIntervalSince1970(Date aDate) {
			return aDate.getTime()/1000;
		}
	}
	
	public static class MHColor {
		public int iColor = 0;

		public MHColor() {
		}

		public MHColor(int aColor) {
			iColor = aColor;
		}
		
	    /**
	     * Scales HSV value by 1.4; if that passes 1 it is clamped and saturation is cut to 60% so
	     * the color still lightens: V 0.5 becomes 0.7, while V 0.8 clamps to 1 and S 0.5 drops to
	     * 0.3. The one-argument HSVToColor returns an opaque color, so input alpha is lost.
	     */
	    public static int lighterColorThan(int aClr) {
	        float[] hsv = { 0, 0, 0 };
	        Color.colorToHSV(aClr, hsv);
	        hsv[2] *= 1.4f;
	        if (hsv[2] > 1) {
	    		hsv[2] = 1;
	    		hsv[1] *= 0.6f;
	        }
			return Color.HSVToColor(hsv);
	    }
	
		/**
		 * Value is multiplied by 0.65, so V 1.0 becomes 0.65; alpha is lost here too.
		 */
		public static int darkerColorThan(int aClr) {
		    float[] hsv = { 0, 0, 0 };
		    Color.colorToHSV(aClr, hsv);
		    hsv[2] *= 0.65f;
		    return Color.HSVToColor(hsv);
		}
		
		public static float calculateBrightness(int aColor) {
	        // Each weight times 255 gives 299, 587 and 114, which sum to 1000, so white yields 1.0
	        // and black 0; alpha is ignored.
	        return (((Color.red(aColor) * 1.172549f)+(Color.green(aColor) * 2.3019607f)+(Color.blue(aColor) * 0.44705883f))/1000);
		}
	}

	public static class MHMath {
		/**
		 * One generator shared by every caller; java.util.Random is thread-safe.
		 */
		private static Random iRand = new Random(System.nanoTime());
		public static int calcPercentage(long aWhole, long aPart) {
			// Truncates toward zero: whole 200, part 3 gives 1.5 then 1. A whole of zero or less
			// gives -1, and a part larger than the whole exceeds 100.
			final double prc = aWhole > 0 ? (100d * ((double) aPart / aWhole)) : -1;
			return (int) prc;
		}
		
		public static double randomFrom0to1() {
			double random = iRand.nextDouble();
			while(random==1)
				random = iRand.nextDouble();
			return random;
		}

		public static int random32bit() {
			final double maxInt = 0xffffffffL;
			// Draws scale [0,1) by 4294967295; a draw of 0.25 gives 1073741823, while any draw of
			// about 0.5 or more saturates and is redrawn, so results lie in 0 to Integer.MAX_VALUE
			// minus 1.
			int value = (int) (iRand.nextDouble() * maxInt);
			// the int cast saturates at Integer.MAX_VALUE, so such values are drawn again
			while(value == Integer.MAX_VALUE)
				value = (int) (iRand.nextDouble() * maxInt);
			return value;
		}
		
		public static int randomSign() {
			int random = iRand.nextInt();
			// The lowest bit of a random int decides: odd gives 1, even gives -1; zero is never
			// returned.
			return ((random&1)!=0) ? 1:-1;
		}
		
	      /**
	       * Converts density independent pixels to device specific pixels, rounded to the nearest int.
	       */
		public static int dpi2px(int aDPi, float aDensity) {
	          // Example: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5; for negatives the cast
	          // truncates toward zero, so -3 gives -4.
	          return (int) (aDPi * aDensity + 0.5);
		}
	}

	public static class MHString {
		public static final int NSUTF8StringEncoding = 1;

		public static String lastPathComponent(String aPath) {
			// Text after the last separator: a trailing separator gives an empty string, and a
			// path with none comes back whole.
			int n = aPath.lastIndexOf(File.separator);
			return n != -1 ? aPath.substring(n + 1) : aPath;
		}
		
		/**
		 * Drops only the last extension: c.tar.gz becomes c.tar, and .hidden becomes an empty
		 * string.
		 */
		public static String lastPathName(String aPath) {
			String s = lastPathComponent(aPath);
			int n = s.lastIndexOf('.');
			if(n != -1) s = s.substring(0, n);
			return s;
		}
		
		/**
		 * A null vector gives an empty string; the separator goes only between items, so x, y, z
		 * with a comma give x,y,z.
		 */
		public static String join(Vector<String> arr, String aSep) {
			StringBuffer res = new StringBuffer(32);
			if(arr != null) {
				String sep = "";
				for(String s:arr) {
					res.append(sep).append(s);
					sep = aSep;
				}
			}
			return res.toString();
		}

		public static String stringByAddingPercentEscapesUsingEncoding(String aString, int aEncoding) {
			// Uri.encode percent-encodes UTF-8 and leaves letters, digits and _-!.~'()* alone;
			// null passes through as null.
			return aString != null ? Uri.encode(aString) : null;
		}

		public static String stringByDeletingPathExtension(String aPath) {
			// Cuts at the last dot anywhere in the string, not only inside the last component as
			// lastPathName does.
			int n = aPath.lastIndexOf('.');
			return n != -1 ? aPath.substring(0, n) : aPath;
		}

		public static String stringByDeletingLastPathComponent(String aPath) {
			// The trailing separator is kept: a/b/c gives a/b/, and a path without one is returned
			// unchanged.
			int n = aPath.lastIndexOf(File.separator);
			return n != -1 ? aPath.substring(0, n + 1) : aPath;
		}

		public static String pathExtension(String aPath) {
			int n = aPath.lastIndexOf('.');
			// Null when there is no dot; a trailing dot gives an empty extension.
			return n != -1 ? aPath.substring(n + 1) : null;
		}

		public static String stringByAppendingPathComponent(String aPath, String aComponent) {
			// A null component returns aPath unchanged; the separator is added only when aPath
			// lacks one at its end, so a/ and a both become a/b.
			if (aComponent != null) {
				if (aPath.endsWith(File.separator))
					aPath = aPath + aComponent;
				else
					aPath = aPath + File.separator + aComponent;
			}
			return aPath;
		}
		
		/**
		 * Overwrites the file; on failure the message is logged and false returned. The finally
		 * close repeats one appendStringTo already did, which has no effect on a FileOutputStream.
		 */
		public static boolean writeStringToFile(String aStr, String aFilename) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(aFilename);
				MHStream.appendStringTo(aStr, out);
				return true;
			} catch(Exception e) {
				MHLog.i(MHString.class.getSimpleName(), e.getLocalizedMessage());
			} finally {
				closeNignoreException(out);
			}
			return false;
		}

		/**
		 * Returns null if the file cannot be opened or read, after logging the message.
		 */
		public static String readStringFromFile(String aFilename) {
			FileInputStream in = null;
			String str = null;
			try {
				in = new FileInputStream(aFilename);
				str = MHStream.stringFrom(in);
			} catch(Exception e) {
				MHLog.i(MHString.class.getSimpleName(), e.getLocalizedMessage());
			} finally {
				closeNignoreException(in);
			}
			return str;
		}

		public static MHRange rangeOfString(String str, String subStr, MHRange range) {
			// range limits the search to [location, location+length) and the hit is shifted back
			// to whole-string positions: abcabc, c, range 3..6 searches abc, finds 2, gives
			// location 5, length 1. No hit gives location -1, length 0.
			String searched = range != null ? str.substring(range.location, range.location + range.length) : str;
			MHRange r = new MHRange();
			r.location = searched.indexOf(subStr);
			if(r.location != -1) {
				r.length = subStr.length();
				if(range != null) r.location += range.location;
			}
			return r;
		}
		
		/**
		 * First match only, positions mapped as in rangeOfString; no match gives location -1, and
		 * an empty match gives length 0.
		 */
		public static MHRange rangeOfRegex(String str, Pattern regex, MHRange range) {
			final String searched = range != null ?  str.substring(range.location, range.location + range.length) : str;
			final Matcher m = regex.matcher(searched);
			final MHRange r = new MHRange();
			if(m.find()) {
				r.location = m.start();
				r.length = m.end()-r.location;
				if(range != null) r.location += range.location;
			} else {
				r.location = -1;
			}
			return r;
		}

		/**
		 * Keeps the last of the non-overlapping matches found scanning forward: aaa with pattern
		 * aa matches once at 0, giving location 0, length 2.
		 */
		public static MHRange rangeOfRegexBackwards(String str, Pattern regex, MHRange range) {
			final String searched = range != null ?  str.substring(range.location, range.location + range.length) : str;
			final Matcher m = regex.matcher(searched);
			final MHRange r = new MHRange();
			r.location = -1;
			int start = 0;
			while(m.find()) {
				r.location = m.start();
				start = m.end();
			}
			if(r.location != -1) r.length = start-r.location;
			if(r.location != -1 && range != null) r.location += range.location;
			return r;
		}
		
		public static void deleteCharactersInRange(StringBuffer str, MHRange range) {
			// StringBuffer.delete clips an end past the length but throws when location exceeds
			// the length.
			str.delete(range.location, range.location + range.length);
		}
	}

	/**
	 * The search helpers use location -1 to mean not found.
	 */
	public static class MHRange {
		public int location;
		public int length;

		public static MHRange MakeRange(int location, int length) {
			MHRange r = new MHRange();
			r.location = location;
			r.length = length;
			return r;
		}
	}

	public static class MHSize {
		public float width;
		public float height;

		public MHSize() {
		}

		public MHSize(float w, float h) {
			width = w;
			height = h;
		}
	}

	/**
	 * get and create build identical objects; messages prefer iInfo and fall back to iTag.
	 */
	static public class MHError {
		private String iTag;
		public int iCode;
		private String iInfo;

		private MHError(String aTag, int aCode, String aInfo) {
			iTag = aTag;
			iCode = aCode;
			iInfo = aInfo;
		}

		static public MHError get(String aTag, int aCode, String aInfo) {
			return new MHError(aTag, aCode, aInfo);
		}

		static public MHError create(String aTag, int aCode, String aInfo) {
			return new MHError(aTag, aCode, aInfo);
		}

		static public  String  getMessageFrom(MHError err) {
			return err.iInfo != null ? err.iInfo : err.iTag;
		}

		public String  getMessage() {
			return iInfo != null ? iInfo : iTag;
		}
	}

	public static class MHUrl {
		private Uri iUri = null;

		static public MHUrl parse(String aUrl) {
			return new MHUrl(aUrl);
		}

		static public MHUrl fromParts(String aScheme, String ssp, String aFragment) {
			return new MHUrl(aScheme, ssp, aFragment);
		}

		private MHUrl(String aUrl) {
			iUri = Uri.parse(aUrl);
		}

		private MHUrl(String aScheme, String ssp, String aFragment) {
			iUri = Uri.fromParts(aScheme, ssp, aFragment);
		}

		public String getPath() {
			return iUri.getPath();
		}

		public String getHost() {
			return iUri.getHost();
		}

		public String getScheme() {
			return iUri.getScheme();
		}

		public String getFragment() {
			return iUri.getFragment();
		}

		@Override
		public String toString() {
			return iUri.toString();
		}

		public String unescape() {
			return Uri.decode(iUri.toString());
		}

		public String parsePhpParamsTo(Map<String, String> aParamsOut) {
			String result = null;
			String url = unescape();
			int index = MHString.rangeOfRegex(url, Pattern.compile("/[0-9_a-zA-Z]+\\?"), null).location;
			if(index != -1){
				String[] parts = url.substring(index+1).split("\\?");
				if(parts != null && parts.length == 2) {
					String[] parPairs = parts[1].split("&");
					if(parPairs!=null && parPairs.length!= 0){
						for(String pair : parPairs){
							String[] keyValue = pair.split("=");
							if(keyValue != null && keyValue.length == 2 && aParamsOut != null){
								aParamsOut.put(keyValue[0], keyValue[1]);
							}
						}
						result = parts[0];
					}else{
						result = parts[0];
					}
				}
			}
			return result;
		}

		public static String escape(String aUrl) {
			return Uri.encode(aUrl);
		}

		public static boolean isFileUrl(String aUrl) {
			// True for asset or file URLs; null gives false.
			return aUrl != null && (URLUtil.isAssetUrl(aUrl) || URLUtil.isFileUrl(aUrl));
		}

		public static String getFileUrlString(String aUrl) {
			final String f = "file://";
			if (!aUrl.startsWith(f))
				aUrl = f + aUrl;
			return aUrl;
		}

		public static String getPath(String aUrl) {
			Uri uri = Uri.parse(aUrl);
			return uri.getPath();
		}
		
		public static String unescape(String aUrl) {
			return Uri.decode(aUrl);
		}
		
		public static String stripSchema(String aUrl) {
			int f = aUrl.indexOf("://");
			if(f!=-1) aUrl = aUrl.substring(f+3);
			return aUrl;
		}

	}

	/**
	 * Returns null when Class.forName throws an Exception; Errors such as a failed static
	 * initializer propagate.
	 */
	public static Class<?> NSClassFromString(String scls) {
		Class<?> cls = null;
		try {
			cls = Class.forName(scls);
		} catch (Exception e) {}
		return cls;
	}
	
	public static boolean isRatingPageIDMatch() {
		// True whenever MHConstants.kRatingPage is non-null.
		return MHConstants.kRatingPage != null;
	}
	
	/**
	 * The no-argument constructor makes an empty Bundle; the other wraps the given one, so writes
	 * through either are seen by both, and bundle returns that same instance.
	 */
	public static class MHBundle {
		private Bundle iBundle = null;

		public MHBundle() {
			iBundle = new Bundle();
		}
		
		public MHBundle(Bundle b) {
			iBundle = b;
		}

		public void putString(String aKey, String aValue) {
			iBundle.putString(aKey, aValue);
		}

		public void putStringArray(String aKey, String[] aValue) {
			iBundle.putStringArray(aKey, aValue);
		}

		public void putInt(String aKey, int aValue) {
			iBundle.putInt(aKey, aValue);
		}

		public String getString(String aKey) {
			return iBundle.getString(aKey);
		}

		public String[] getStringArray(String aKey) {
			return iBundle.getStringArray(aKey);
		}

		/**
		 * Bundle.getInt returns 0 when the key is absent.
		 */
		public int getInt(String aKey) {
			return iBundle.getInt(aKey);
		}

		public Bundle bundle() {
			return iBundle;
		}
	}

	static public interface MHQueryIntf {
		public  Object  getInterface(Class<?> cls);
	}
}
