/*
 * Holds a single process-wide error in static fields. set records it, isError tells whether one is
 * held, get formats it as text, and Clear empties it for the next task.
 */
package com.fenvidex.businesscardreader;

import android.text.TextUtils;

public class ErrorLog {
	public enum TypeTask {UNKN,LOGIN,SAVE,REST_CLIENT};
	
	public static int error_code=0;
	public static String error="";
	public static String error_description="";
	public static String error_detail="";
	public static TypeTask typeTask=TypeTask.UNKN;
	public static boolean knownError=false;
	
	public static void set(int error_code,String error,String error_description,boolean knownError,TypeTask typeTask){
		set(error_code,error,error_description,"",knownError,typeTask);
	}
	
	public static void set(int error_code,String error,String error_description,String error_detail,boolean knownError,TypeTask typeTask){
		// The first error is kept: while one is held, a later set with knownError false is
		// dropped, and one with knownError true overwrites it.
		if (isError()&&!knownError) {return;}
		ErrorLog.error_code=error_code;
		ErrorLog.error=error;
		ErrorLog.error_description=error_description;
		ErrorLog.error_detail=error_detail;
		ErrorLog.typeTask=typeTask;
		ErrorLog.knownError=knownError;
	}
	
	public static boolean isError(){
		// Only a positive code counts here, and error_detail and typeTask are not checked.
		if (ErrorLog.error_code>0) {return true;}
		if (!TextUtils.isEmpty(ErrorLog.error)) {return true;}
		if (!TextUtils.isEmpty(ErrorLog.error_description)) {return true;}
		return false;
	}
	
	public static String get(){
		// Labels are added only when both error and description are set; e.g. Timeout, No reply
		// and code 5 give "Error: Timeout\nDescription: No reply\nCode: 5", and with no
		// description "Timeout\nCode: 5".
		String s=""; boolean isP=!TextUtils.isEmpty(error)&&!TextUtils.isEmpty(error_description);
				
		if (!TextUtils.isEmpty(error)) {s=s+(isP? "Error: ":"")+error+"\n";}
		if (!TextUtils.isEmpty(error_description)) {s=s+(isP? "Description: ":"")+error_description+"\n";}
        if (error_code != 0) {s=s+"Code: "+error_code;}
        if (!TextUtils.isEmpty(s.trim())) {Log.d("ErrorLog", "get: "+s.trim(),3);}
		
        return s.trim();
	}
	
	/**
	 * Resets every field, so the next set is accepted whatever its knownError flag.
	 */
	public static void Clear(){
		ErrorLog.error_code=0;
		ErrorLog.error="";
		ErrorLog.error_description="";
		ErrorLog.error_detail="";
		ErrorLog.typeTask=TypeTask.UNKN;
		ErrorLog.knownError=false;
	}
	
	public static String getDetail(){
		return ErrorLog.error_detail;
	}
	
	public static TypeTask getTypeTask(){
		return ErrorLog.typeTask;
	}
	
	public static boolean isKnownError() {
		return knownError;
	}
}
