/*
 * Holds the bucket folder prefixes that upload code joins directly with file names.
 */
package com.fenvidex.businesscardreader;

/**
 * Fixed names shared by the upload code.
 */
public class Constants
{
	/** Bucket folders for uploads; the file name is appended directly, so each ends in "/". */
	public static final String BUCKET_SUB_DIR_LOGS = "logs/";
	public static final String BUCKET_SUB_DIR_PURCHASE = "purchases/";
}
