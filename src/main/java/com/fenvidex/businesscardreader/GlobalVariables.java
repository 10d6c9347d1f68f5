package com.fenvidex.businesscardreader;

/**
 * Process-wide state shared by the screens and helpers.
 */
public class GlobalVariables
{
	/** App version as it appears in uploaded log file names. */
	public static String version = "158";

	/** Bucket for log and purchase uploads. */
	public static String bucketName = "bcr-bucket";

	/** Time (ms) of the last successful billing sync; 0 = not synced in this process. */
	public static long lastTimeSyncSucc = 0L;

	/** Banner (reklama) download: last finished and current start times, ms. */
	public static long timeLastDownloadReklMsec = 0;
	public static long timeStartDownloadReklMsec = 0;

	/** Settings download: last finished and current start times, ms. */
	public static long timeLastDownloadSettingsMsec = 0;
	public static long timeStartDownloadSettingsMsec = 0;

	/** The Google account chooser is on screen. */
	public static boolean bGoogleAccSelectShow = false;

	/** The app should close itself when the current screen ends. */
	public static boolean needDestroyApk = false;

	/** Workbooks database chosen by the user for the next login; -1 = none chosen. */
	public static int workbooksDBId = -1;

	/** One row of a CRM or connection list (see CrmData.fillArray). */
	public static class CrmInfo
	{
		public final int id;
		public final String name;
		public final int flag;

		public CrmInfo(int id, String name, int flag)
		{
			this.id = id;
			this.name = name;
			this.flag = flag;
		}
	}
}
