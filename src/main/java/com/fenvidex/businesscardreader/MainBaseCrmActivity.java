/*
 * Opens the CRM edit screen after a card is recognized. ShowEditActivity sends EditBaseCrmActivity
 * the result in an extra chosen by its type, plus the image URI. Before starting it, the method
 * updates counters for users who are not corporate and clears the vCard flag inherited from
 * MainBaseActivity.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.fenvidex.businesscardreader.billing.Billing;

public class MainBaseCrmActivity extends MainBaseActivity {

	private static final String LOG_TAG = "MainBaseCrmActivity";
	
	@Override
	protected void ShowEditActivity(String resultData,  
			RecognitionResultType recType, boolean skipRecognizeAsTest, Uri imageUri)
	{
		Intent resultIntent = new Intent(this, EditBaseCrmActivity.class);
		
		Log.i(LOG_TAG, 
			String.format(
				"ShowEditActivity (data = %s)\n" + 
				"(RecType = %s)\n" + 
				"(testMode = %s)", 
				Utils.subStr(resultData, 10, true), 
				recType, skipRecognizeAsTest));		
		
		// In test mode only TEST_MODE is sent and resultData is not attached.
		if (skipRecognizeAsTest)
		{
			resultIntent.putExtra("TEST_MODE", true);
		}
		else
		{
			if (recType == RecognitionResultType.XML)
				resultIntent.putExtra("CARD_XML", resultData);
			else if (recType == RecognitionResultType.JSON)
				resultIntent.putExtra("CARD_JSON", resultData);
			else if (recType == RecognitionResultType.TEXT)
				resultIntent.putExtra("CARD_TEXT", resultData);
			// recType has one value, so at most one CARD_ extra is set; any other type sends no
			// card data.
			if (recType == RecognitionResultType.VCARD)
				resultIntent.putExtra("CARD_VCARD", resultData);
		}
		
		resultIntent.putExtra("imageUri", imageUri);
		
		// For users who are not corporate and data not from a vCard, a positive halyava count is
		// lowered by one (2 becomes 1); at zero, Billing counts a recognition and lastTimeSyncSucc
		// is reset to 0.
		if (!Crm.isCorporateUser(this))
			if (!bDataFromVcard)
			{
				if(com.fenvidex.businesscardreader.Utils.getHalyavaCount(this)>0)
					com.fenvidex.businesscardreader.Utils.decHalyavaCount(this);
				else
				{
					Billing.getBillingPtr().increaseRecognizeIterration();
					GlobalVariables.lastTimeSyncSucc = 0L; 
				}
			}
		
		// Runs after the counter block has read bDataFromVcard, then clears it so the next call is
		// counted normally.
		if (bDataFromVcard)
		{
			bDataFromVcard = false;
			GlobalVariables.needDestroyApk = !bVcardDontDestroyApk;
		}
		
		startActivity(resultIntent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d(LOG_TAG, "onCreate");
	}	
}
