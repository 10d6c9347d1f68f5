/*
 * Sends app log messages to logcat and, unless turned off, appends each one to a per-day file in
 * the app's external files folder, where a device info report is also written. That folder ties
 * the methods together: clearOldLogs prunes it, and zipFiles refreshes the device info file and
 * packs the whole folder into one archive. The archive is then attached to an email chooser or
 * handed to an upload that reports through a shared S3 transfer listener. While zipFiles runs, the
 * isStopedRecording flag makes StorageOnSdCard drop file writes. All state sits in static fields,
 * so settings such as isLog and curLogLevel apply to every caller.
 */
package com.fenvidex.businesscardreader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.fenvidex.businesscardreader.billing.Billing;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Log {
	public static final String LOG_TAG = "BusinessCardReader->";
	static final String STORAGE_PATH = "/BCR/Logs/";
	/**
	 * Resolved once, when the class is first loaded, from the application context, so that context
	 * must exist before any Log method runs; the value ends with a slash, so a file name can be
	 * appended directly.
	 */
	static final String FULL_STORAGE_PATH = BaseBusinessCardReaderApplication.getAppContext().getExternalFilesDir(null).getPath() + STORAGE_PATH;
	/**
	 * Master switch: when false, none of the e/d/i methods write to logcat or to the file.
	 */
	public static boolean isLog = true;
	/**
	 * When false, StorageOnSdCard returns at once, so messages still reach logcat but no file is
	 * touched.
	 */
	public static boolean isStorageLogOnSdCard = true;
	// set while the log folder is being archived, so nothing is written to it meanwhile
	public static boolean isStopedRecording = false;
	/**
	 * Threshold for the three-argument overloads: a message passes when its level is at or below
	 * this value, so at 10 the levels 1 through 10 pass and 11 would not; the two-argument
	 * overloads ignore it.
	 */
	public static int curLogLevel = 10;
	
	/**
	 * Created on the first upload in sendLogsToAmazon and reused for every later transfer.
	 */
	private static UploadAmazonListener uploadAmazonListener = null;

	/**
	 * Reports upload callbacks through this class's own d and e methods, so upload events also
	 * land in the current day's log file whenever file logging is allowed.
	 */
	public static class UploadAmazonListener implements TransferListener {

		@Override
		public void onError(int id, Exception e) {
			Log.e(LOG_TAG, "Error during upload logs: " + id + " " + e.getMessage(), 1);
		}

		@Override
		public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
			Log.d(LOG_TAG, "onProgressChanged upload (bytesCurrent) logs: " + bytesCurrent + " (bytesTotal): " + bytesTotal, 1);
		}

		@Override
		public void onStateChanged(int id, TransferState newState) {
			Log.d(LOG_TAG, String.format("onStateChanged logs %s", newState), 1);

			switch (newState) {
				case IN_PROGRESS:
					break;
				case PAUSED:
					break;
				case FAILED:
					break;
				case CANCELED:
					break;
				case PART_COMPLETED:
					break;
				case WAITING:
					break;
				case WAITING_FOR_NETWORK:
					break;
				case UNKNOWN:
					break;
				case COMPLETED:
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The logcat tag joins LOG_TAG with the caller's tag, while the file line gets a level prefix
	 * such as "e:" before the tag; both carry the time of day from getTime.
	 */
	public static void e(String TAG, String message) {
		if (isLog) {
			android.util.Log.e(LOG_TAG + TAG, "[" + getTime() + "] " + message);
			StorageOnSdCard("e:" + TAG, message);
		}
	}

	public static void e(String TAG, String message, int LOG_LEVEL) {
		if (isLog && LOG_LEVEL <= curLogLevel) {
			android.util.Log.e(LOG_TAG + TAG, "[" + getTime() + "] " + message);
			StorageOnSdCard("e:" + TAG, message);
		}
	}

	public static void d(String TAG, String message) {
		if (isLog) {
			android.util.Log.d(LOG_TAG + TAG, "[" + getTime() + "] " + message);
			StorageOnSdCard("d:" + TAG, message);
		}
	}
	
	public static void d(String TAG, String message, int LOG_LEVEL) {
		if (isLog && LOG_LEVEL <= curLogLevel) {
			android.util.Log.d(LOG_TAG + TAG, "[" + getTime() + "] " + message);
			StorageOnSdCard("d:" + TAG, message);
		}
	}

	public static void i(String TAG, String message) {
		if (isLog) {
			android.util.Log.i(LOG_TAG + TAG, "[" + getTime() + "] " + message);
			StorageOnSdCard("i:" + TAG, message);
		}
	}

	public static void i(String TAG, String message, int LOG_LEVEL) {
		if (isLog && LOG_LEVEL <= curLogLevel) {
			android.util.Log.i(LOG_TAG + TAG, "[" + getTime() + "] " + message);
			StorageOnSdCard("i:" + TAG, message);
		}
	}

	/**
	 * Builds a new formatter on each call; Locale.US keeps the digits ASCII whatever the device
	 * locale is.
	 */
	public static String getTime() {
		Calendar c = Calendar.getInstance();
		String timeFormat = "HH:mm:ss.SSS";
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.US);
		return sdf.format(c.getTime());
	}
	
	/**
	 * The yyyy_MM_dd pattern names one log file per calendar day, and because the fields run from
	 * year to day, the names sort in date order.
	 */
	public static String getDate() {
		Calendar c = Calendar.getInstance();
		String timeFormat = "yyyy_MM_dd";
		SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.US);
		return sdf.format(c.getTime());
	}
	
	/**
	 * Takes the text after the last dot: for "a.zip.doc", lastIndexOf gives 5 and the result is
	 * "doc". A name with no dot gives -1 + 1 = 0, so the whole name comes back, and clearOldLogs
	 * then treats it as a non-log file.
	 */
	public static String getFileExt(String filepath) {
		return filepath.substring(filepath.lastIndexOf(".") + 1, filepath.length());
	}

	/**
	 * Any failure, including a null service, is logged at level 1 and turns into an empty string.
	 */
	private static String getWiFiMac(Context context) {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String macAddr = wifiManager.getConnectionInfo().getMacAddress();
			i(LOG_TAG, "getWiFiMac; macAddr = " + macAddr, 10);
			return macAddr;
		} catch (Exception e) {
			e(LOG_TAG, "getWiFiMac; E: " + e.getMessage(), 1);
			return "";
		}
	}
	
	/**
	 * Looks only for today's file; an exception goes straight to android.util.Log, so this check
	 * never writes to the log file itself.
	 */
	public static Boolean isLogFileExist(){
		File file;
		String fileName;
			
		try {			
			fileName = FULL_STORAGE_PATH + getDate() + ".log";			
			file = new File(fileName);						
			if(file.exists()) return true;			
		} catch (Exception e) {
			android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E1: " + e.getMessage());
		}		
		return false;
	}
	/**
	 * Appends one line to today's file, opening and closing it on every call. It returns silently
	 * when file logging is off, while archiving is running, or when WRITE_EXTERNAL_STORAGE is not
	 * granted on API 23 to 29 (from API 30 on it is never granted, and the app's folder needs none).
	 */
	public static void StorageOnSdCard(String TAG, String message) {
		if (!isStorageLogOnSdCard)
			return;
		if (isStopedRecording)
			return;
		Context context = BaseBusinessCardReaderApplication.getAppContext();
		if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			if ((ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))
				return;
		}
		File fileDir, file;
		FileWriter out = null;

		try {
			// The folder and file are created on demand, so the first message of a day, or the
			// first after clearOldLogs emptied the folder, starts a new file.
			String fileName = FULL_STORAGE_PATH + getDate() + ".log";

			fileDir = new File(FULL_STORAGE_PATH);
			file  = new File(fileName);
			if(!fileDir.exists())	
				fileDir.mkdirs();
			if(!file.exists()) 
				file.createNewFile();
			// Opened in append mode and closed after one line, so every message costs an open and
			// a close, but no handle stays open between calls.
			out = new FileWriter(file, true);	
				out.write("[" + getTime() + "] " + TAG + "->" + message + "\n");
			out.flush();
			out.close();
		} catch (IOException e) {
			// The lost line is echoed to logcat directly; calling Log.e here would re-enter this
			// method and could fail the same way.
			try { if (out != null) out.close(); } catch (IOException ignored) { }
			android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] " + TAG + "->" + message);
			android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E2: " + e.getMessage());
		}
	}
	
	/**
	 * Writes the default device info file and discards the returned path.
	 */
	public static void StorageOnSdCardDeviceInfo(Context context) {
		storageOnSdCardDeviceInfo(context, "");
	}

	/**
	 * Overwrites the file (append false) with a fresh report from logPhoneInfo and returns its
	 * full path; an empty or null name falls back to device_info.txt, and an IOException returns
	 * an empty string.
	 */
	public static String storageOnSdCardDeviceInfo(Context context, String fileNameDeviceInfo) {
		File fileDir, file;
		FileWriter out = null;
		String fileName, infoDevice;

		try {
			if(TextUtils.isEmpty(fileNameDeviceInfo))
				fileNameDeviceInfo = "device_info.txt";
			fileName = FULL_STORAGE_PATH + fileNameDeviceInfo;											
				
			infoDevice = logPhoneInfo(context);			
				
			fileDir = new File(FULL_STORAGE_PATH);
			file  = new File(fileName);
			if(!fileDir.exists())	
				fileDir.mkdirs();
			if(!file.exists()) 
				file.createNewFile();
			out = new FileWriter(file, false);							
				out.write(infoDevice);			
			out.flush();
			out.close();
			
			return fileName;
		} catch (IOException e) {
			try { if (out != null) out.close(); } catch (IOException ignored) { }
			android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] StorageOnSdCard E3: " + e.getMessage());
			return "";
		}
	}
	
	/**
	 * Deletes from the log folder every file older than maxFilesDays whole days and every file
	 * whose extension is not "log", which also removes device info files and the archives left by
	 * zipFiles.
	 */
	public static void clearOldLogs(int maxFilesDays) {
		File mFolder;
		int timeInDays;
		boolean removedFile;
		File tempFile;
		Date currentDate;
		String[] fileList;
		
		try {
			mFolder = new File(Log.FULL_STORAGE_PATH);
			if (mFolder.isDirectory()) {
				currentDate = new Date();
				// A null listing, as on an I/O error, ends the pass quietly.
				fileList = mFolder.list();
				if (fileList == null)
					return;
				for (int i = 0; i < fileList.length; ++i) {
					tempFile = new File(mFolder, fileList[i]);
					if (tempFile.exists()) {
						// Age in whole days, rounded down by integer division by 86,400,000 ms: a
						// file modified 3.5 days ago counts as 3, so with maxFilesDays 3 it stays,
						// while one modified 4.2 days ago counts as 4 and goes.
						timeInDays = (int) ((currentDate.getTime() - tempFile.lastModified()) / (24 * 60 * 60 * 1000));
												
						String fileExt = getFileExt(fileList[i]);
						if ((timeInDays > maxFilesDays) || (!fileExt.equalsIgnoreCase("log"))) {
							removedFile = tempFile.delete();
							if (removedFile)								
								i(LOG_TAG + "Log", "clearOldLogs(); File deleted - " + tempFile.getName(), 9);
						}												
					}
				}
			}
		} catch (Exception e) {
			e(LOG_TAG, "clearOldLogs; E: " + e.getMessage(), 1);
		}
	}
	
	public static void sendMail(String filePath, Context context) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mailhost.example"});		
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.log_email_subject));				
		
		String id = "";
		String email = "";
		try {
			id = AmazonUtil.getIdentityId(context);
			email = GoogleHelper.getEmailAccount();
		} catch (Exception e) {}		
		String identy = context.getResources().getString(R.string.log_email_message_identy);
		// The identity block is appended only if an email or an ID was found; the CRM line goes
		// into the block but does not by itself make it appear. For example, with a CRM set but no
		// email and no ID, the body is just the message.
		boolean isExistIdentity;
		if (!TextUtils.isEmpty(email)){
			isExistIdentity = true;
			identy += "Account for sync credits : " + email + "\n";
		}
		else
			isExistIdentity = false;
		if (!TextUtils.isEmpty(id)){
			isExistIdentity = true;
			identy += "ID : " + id + "\n";
		}

		String crmName = Crm.getTypeCrmFromSet(context);
		if (!TextUtils.isEmpty(crmName) ){			
			identy += "CRM : " + crmName + "\n";
		}
				
		String message = context.getResources().getString(R.string.log_email_message);
		// If the resource text does not fit the format, the exception is swallowed and the
		// unformatted text is sent.
		try {
			message = String.format(message, context.getResources().getString(R.string.aha_idea_link));
		} catch (Exception e){
		}
		if (isExistIdentity)			
			message = String.format("%s\n\n\n\n\n\n\n\n\n\n\n\n%s", message, identy);
        
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);
		emailIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.parse("file://" + filePath));
		context.startActivity(Intent.createChooser(emailIntent,
				context.getResources().getString(R.string.log_send_email_msg)));
	}
	
	/**
	 * Plain text message with no attachment, shown under the same chooser title.
	 */
	public static void sendMail(Context context, String emailTo, String title, String text) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		emailIntent.putExtra(Intent.EXTRA_TEXT, text);
		
		context.startActivity(Intent.createChooser(emailIntent,
				context.getResources().getString(R.string.log_send_email_msg)));
	}

	/**
	 * The archive is named with today's date in the getDate pattern plus ".zip.doc"; if zipFiles
	 * returns an empty path, nothing is sent.
	 */
	public static void sendLogsByEmail(Context context) {
		String fileName = getDate() + ".zip.doc";
		String strPath = zipFiles(context, fileName, true);
		if (!TextUtils.isEmpty(strPath))
			sendMail(strPath, context);
	}
	
	public static void sendLogsToAmazon(Context context, String message) {
		d(LOG_TAG, "sendLogsToAmazon part: " + message, 5);
        // The name joins five fields with underscores: the current time in milliseconds, the app
        // version, the caller's message, the stored part_idpool preference and the CRM type.
        String fileName = String.format("%d_%s_%s_%s_%s.zip", Calendar.getInstance().getTimeInMillis(), GlobalVariables.version, message, Crm.getPrefsByKey(context, "part_idpool"),  Crm.getTypeCrmFromSet(context));
		String strPath = zipFiles(context, fileName, true);
		if (TextUtils.isEmpty(strPath)) {
			e(LOG_TAG, "startAmazonTransfer empty zip-file", 1);
			return;
		} else {
			// The transfer request is one string: the logs bucket folder and the local archive
			// path, separated by a space.
			String data = String.format("%s %s", Constants.BUCKET_SUB_DIR_LOGS, strPath);
			try {
				if (uploadAmazonListener == null)
					uploadAmazonListener = new UploadAmazonListener();
				GoogleHelper.getInstance().doTransfer(data, uploadAmazonListener, null);
				d(LOG_TAG, "startAmazonTransfer log beg succ!", 1);
			} catch (Exception e) {
				e(LOG_TAG, "startAmazonTransfer log error " + e.getMessage());
			}
		}
	}

	public static void sendSuggestionsByEmail(Context context, String emailTo, String title, String text) {				
        sendMail(context, emailTo, title, text);
	}

	/**
	 * Returns the archive path, or an empty string when the folder is empty or zipping fails; with
	 * showErrors set, the failure also shows as a toast. Errors here go to logcat directly, so
	 * they do not touch the folder being read.
	 */
	private static String zipFiles(Context context, String fileName, boolean showErrors) {
		String zipFilePath = "";

		try {
			// Refreshes device_info.txt first so the listing below includes a current copy.
			Log.StorageOnSdCardDeviceInfo(context);
			File fileRead;
			String p = Log.FULL_STORAGE_PATH;
			
			fileRead = new File(Log.FULL_STORAGE_PATH);
			String[] tempDirs = null;
			if (fileRead.isDirectory()) {
				// The folder is listed before the zip is created. Any other file in the folder is
				// packed too.
				tempDirs = fileRead.list();
				if (tempDirs.length < 1) {	
					return "";
				}
				
				// An archive of the same name from an earlier run is no input ("" is no file).
				for (int i = 0; i < tempDirs.length; i++) {
					tempDirs[i] = tempDirs[i].equals(fileName) ? "" : p + tempDirs[i];
				}
			}
		
			if (tempDirs != null) {
				String strPath = p + fileName;
			
				File folder = new File(p);
				File file = new File(strPath);
				
				if(!folder.exists()) folder.mkdirs();
				// A stale archive of the same name is removed before zipping.
				if(file.exists()) file.delete();			

				Archive archive = new Archive(tempDirs, strPath);
				// Set only around archive.zip(); it is cleared at the end of the method, after
				// both catch blocks, while the early empty-folder return happens before it is ever
				// set.
				isStopedRecording = true;
				try {
					archive.zip();
					zipFilePath = strPath;
				} catch (IOException e) {
					android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E: " + e.getMessage());
					if (showErrors)
						Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] archive.zip() E: " + e.getMessage());
					if (showErrors)
						Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
				}
			}
		
		} catch (Exception e) {
			android.util.Log.e(LOG_TAG + "Log", "[" + getTime() + "] sendMail E1: " + e.getMessage());
			if (showErrors)
				Toast.makeText(context, e.getLocalizedMessage() + "\n(" + e.getMessage() + ")", Toast.LENGTH_LONG).show();
		}
		isStopedRecording = false;
		return zipFilePath;
	}

	/**
	 * Builds a newline-separated report of app, OS, device, feature and account settings; an
	 * exception at any point stops the report there and returns the part built so far, and the
	 * result is also printed to logcat.
	 */
	public static String logPhoneInfo(Context context) {
		String vEnd = "\n";
		StringBuilder sb = new StringBuilder();
		
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version = pInfo.versionName;

			sb.append(vEnd + "BUILD_VERSION - " + version);
			sb.append(vEnd + "CRM_TYPE - " + Crm.getTypeCrmFromSet(context));
			sb.append(vEnd + "OS_NAME - " + System.getProperty("os.name"));
			sb.append(vEnd + "OS_VERSION - " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
			try {
				// If Play services is missing, the lookup throws and only this line is left out.
				String playserviceVersion = context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode + "";
				sb.append(vEnd + "PLAY_SERVICE_V - " + playserviceVersion);
			} catch (Exception e_) {

			}
			sb.append(vEnd + "SDK - " + Build.VERSION.SDK_INT);
			sb.append(vEnd + "RELEASE - " + Build.VERSION.RELEASE);

			// device model
			sb.append(vEnd + "MANUFACTURER - " + Build.MANUFACTURER);
			sb.append(vEnd + "DEVICE - " + Build.DEVICE);
			sb.append(vEnd + "MODEL - " + Build.MODEL);
			sb.append(vEnd + "PRODUCT - " + Build.PRODUCT);

			sb.append(vEnd + "BOARD - " + Build.BOARD);
			sb.append(vEnd + "BRAND - " + Build.BRAND);
			sb.append(vEnd + "DISPLAY - " + Build.DISPLAY);
			sb.append(vEnd + "BOOTLOADER - " + Build.BOOTLOADER);
			sb.append(vEnd + "UNKNOWN - " + Build.UNKNOWN);
			sb.append(vEnd + "HOST - " + Build.HOST);
			sb.append(vEnd + "ID - " + Build.ID);
			sb.append(vEnd + "TAGS - " + Build.TAGS);
			sb.append(vEnd + "TYPE - " + Build.TYPE);
			sb.append(vEnd + "USER - " + Build.USER);
			try {
				int width, height;
				final WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
				// From API 13, the display size comes from getSize; older versions use the
				// separate width and height getters.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
					Point size = new Point();
					windowManager.getDefaultDisplay().getSize(size);
					width = size.x;
					height = size.y;
				} else {
					Display display = windowManager.getDefaultDisplay();
					width = display.getWidth();  
					height = display.getHeight();
				}
				sb.append(vEnd + "SCREEN_RESOLUTION - " + "width = " + width + " height = " + height);
			} catch (Exception e_) { 
				e(LOG_TAG, "logPhoneInfo; Can't get SCREEN RESOLUTION - " + e_.getMessage(), 1);
			}
			PackageManager packageManager = context.getPackageManager();
			// Without a package manager, the feature lines are skipped and the report ends here.
			if (packageManager == null)
				return sb.toString();

			sb.append(vEnd + "FEATURE_BLUETOOTH - " + packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH));
			sb.append(vEnd + "FEATURE_CAMERA - " + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA));
			sb.append(vEnd + "FEATURE_CAMERA_AUTOFOCUS - " + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS));
			sb.append(vEnd + "FEATURE_CAMERA_FLASH - " + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
			sb.append(vEnd + "FEATURE_LOCATION - " + packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION));
			sb.append(vEnd + "FEATURE_LOCATION_GPS - " + packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS));
			sb.append(vEnd + "FEATURE_LOCATION_NETWORK - " + packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK));
			sb.append(vEnd + "FEATURE_SENSOR_ACCELEROMETER - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER));
			sb.append(vEnd + "FEATURE_TELEPHONY - " + packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY));
			sb.append(vEnd + "FEATURE_SENSOR_COMPASS - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS));
			sb.append(vEnd + "FEATURE_SENSOR_LIGHT - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_LIGHT));
			sb.append(vEnd + "FEATURE_SENSOR_PROXIMITY - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_PROXIMITY));

			// Each block checks the API level that introduced its feature constants, so older
			// devices simply get fewer lines.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				try {
					sb.append(vEnd + "FEATURE_CAMERA_FRONT - " + packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT));
					sb.append(vEnd + "FEATURE_SENSOR_BAROMETER - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER));
					sb.append(vEnd + "FEATURE_SENSOR_GYROSCOPE - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE));
					sb.append(vEnd + "SERIAL - " + Build.SERIAL);
				} catch (Exception e_) {
					e(LOG_TAG, "logPhoneInfo; E: " + e_.getMessage(), 1);
				}
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
				sb.append(vEnd + "FEATURE_USB_HOST - " + packageManager.hasSystemFeature(PackageManager.FEATURE_USB_HOST));
				sb.append(vEnd + "FEATURE_USB_ACCESSORY - " + packageManager.hasSystemFeature(PackageManager.FEATURE_USB_ACCESSORY));
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				sb.append(vEnd + "FEATURE_INPUT_METHODS - " + packageManager.hasSystemFeature(PackageManager.FEATURE_INPUT_METHODS));
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				sb.append(vEnd + "FEATURE_DEVICE_ADMIN - " + packageManager.hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN));
				sb.append(vEnd + "FEATURE_SENSOR_STEP_COUNTER - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER));
				sb.append(vEnd + "FEATURE_SENSOR_STEP_DETECTOR - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_DETECTOR));
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
				sb.append(vEnd + "FEATURE_SENSOR_HEART_RATE - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE));
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				sb.append(vEnd + "FEATURE_GAMEPAD - " + packageManager.hasSystemFeature(PackageManager.FEATURE_GAMEPAD));
				sb.append(vEnd + "FEATURE_MANAGED_USERS - " + packageManager.hasSystemFeature(PackageManager.FEATURE_MANAGED_USERS));
				sb.append(vEnd + "FEATURE_SENSOR_AMBIENT_TEMPERATURE - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_AMBIENT_TEMPERATURE));
				sb.append(vEnd + "FEATURE_SENSOR_HEART_RATE_ECG - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_HEART_RATE_ECG));
				sb.append(vEnd + "FEATURE_SENSOR_RELATIVE_HUMIDITY - " + packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_RELATIVE_HUMIDITY));
			}
			sb.append(vEnd + "Releaze - 158");
			sb.append(vEnd + "Billing - " + CrmData.getBillingType());
			sb.append(vEnd + "S3ImgTr - " + Utils.willUploadCardImageS3(context));
			sb.append(vEnd + "S3VoiceTr - " + Utils.willUploadVoiceNoteS3(context));
			// Written as the used and total counts joined by an underscore, such as 3_50.
			sb.append(vEnd + "UsRcgn - " + String.format("%d_%d", Billing.getBillingPtr().getUsedCount(), Billing.getBillingPtr().getTotalCount()));						
			sb.append(vEnd + "Email - " + GoogleHelper.getEmailAccount());
			sb.append(vEnd + "Corpor - " + Crm.isCorporateUser(context));
			sb.append(vEnd + "PrevImg - " +Utils.isShowCardImage(context));
			sb.append(vEnd + "Logged - " + CrmData.isLoggedCurrentCrm());
			sb.append(vEnd + "Crd - " +Utils.getAbreavituraCredentional(context));
			// For the multicrm type, each logged name gets its own line; any other type gets one
			// line from isLeadNeedSave instead.
			if ("multicrm".equalsIgnoreCase(Crm.getTypeCrmFromSet(context))) {//multicrm
				try {
					String[] loggedNameArray = CrmData.getLoggedNameArray(true /*isFullName*/);
					for (String pro : loggedNameArray)
						sb.append(vEnd + "Pro - " + pro);					
				} catch (Exception e) {
					e(LOG_TAG, "logPhoneInfo; E54: " + e.getMessage());
				}
			}
			else
				sb.append(vEnd + "Leed - " + Crm.isLeadNeedSave(context));
			
			sb.append(vEnd + "RateLater - " + context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getBoolean("rateLater", false));
			
			String notif = Utils.getPushNotifId(context);
			if (!TextUtils.isEmpty(notif)) {
				sb.append(vEnd + "Notif=" + notif);
			}
			sb.append(vEnd + "SuccCnt - " + Crm.getIntPrefsByKey(context, "countsuccsaved"));			
			
			String recognitionLanguages = PreferenceUtils.getRecognitionLanguages(context, context.getString(R.string.key_recognition_languages_bcr));						
			sb.append(vEnd + "Languages - " + recognitionLanguages);
			
			String identityId = AmazonUtil.getIdentityId(context);
			// The greedy regex removes everything up to and including the last word character
			// followed by a colon: "ab:cd:ef" becomes "ef", and a value with no colon is kept
			// whole.
			identityId = identityId.replaceAll("(^.*\\w\\:)", "");
			sb.append(vEnd + "Id - " + identityId);
			
			String buyClickOnClickFromSettings = Crm.getPrefsByKey(context, "prccl34");
			if (!TextUtils.isEmpty(buyClickOnClickFromSettings)) {
				sb.append(vEnd + "BuyClick - " + buyClickOnClickFromSettings);
			}
			
			// Custom fields are reported only outside multi mode, and only when non-empty.
			if (!CrmData.isMultiMode()) {
				String customFields = CrmData.getCustomFieldDataField();
				if (!TextUtils.isEmpty(customFields)) {
					sb.append(vEnd + "Custom Fields - " + customFields);
				}
			}			
							
			sb.append(vEnd + "Inst referrer - " + Crm.getPrefsByKey(context, "inst_res_ref"));			
			String instExc = Crm.getPrefsByKey(context, "inst_res_excpt");
			if (!TextUtils.isEmpty(instExc)) {
				sb.append(vEnd + "Inst receiver E - " + instExc);
			}

			// A trailing newline closes the report.
			sb.append(vEnd);
		}  catch (Exception e) {
			e(LOG_TAG, "logPhoneInfo; E12: " + e.getMessage());
		}

		android.util.Log.d(LOG_TAG, " Device Info: " + sb.toString());
		return sb.toString();
	}
}
