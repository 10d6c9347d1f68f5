/*
 * Adds CRM checks to card editing before a card is sent to a CRM. isValidData runs the base
 * checks, then requires a network connection, then checks that CRM connection settings are
 * complete, sending the user to the settings screen when they are not, and for Megaplan checks
 * phone formats. sendToCrm hands the card to its own sendToCrm.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

public class EditBaseCrmActivity extends EditBaseActivity {
	private static final String LOG_TAG="EditBaseCrmActivity";

	@Override
	protected boolean isSaveInLocalContacts() {
		// Saving to local contacts follows a preference, off when it was never set.
		return PreferenceUtils.getBooleanFlag(
				this,
				getString(R.string.prefs_contact_save_to_contacts_key),
				false);
	}
	
	@Override
	protected boolean isValidData() {
		boolean isValid = super.isValidData();
		if (isValid) {
            // No network means invalid at once, with an alert and no further checks.
            if (!Utils.isOnline(getBaseContext())) {
                Utils.ShowInforamtionAlterDialog(this, R.string.warning, R.string.no_internet);
                isValid = false;
            }else {
            	if (Utils.isDebugMode(this)) {Log.d(LOG_TAG," data: "+DBManager.testDB("select * from log"));}
            	
            	// For the bcr2crm provider, and with no connection at all (provider ""), the settings
            	// are incomplete when the password or URL is empty, or the user name is empty while
            	// the login field is shown.
            	if ((Crm.getCrmProvider(this).equalsIgnoreCase("bcr2crm")||TextUtils.isEmpty(Crm.getCrmProvider(this)))
            			&&(TextUtils.isEmpty(Crm.getCrmPassword(this))
            			||(TextUtils.isEmpty(Crm.getCrmUserName(this))&&CrmData.get_crm_show_login_field().equalsIgnoreCase("yes"))
            			||TextUtils.isEmpty(Crm.getCrmUrl(this)))){
                	
            		// Incomplete settings are still accepted for salesforcecrm when a key exists
            		// and the new authorization applies, and for capsulecrm.
            		if (Crm.getTypeOfCrm(this).equalsIgnoreCase("salesforcecrm")&&!TextUtils.isEmpty(Crm.getCrmKey(this))&&Utils.isSalesForceNewAuthorize(this))
            			{
            			isValid=true;
            			}else{
            				if ("capsulecrm".equalsIgnoreCase(Crm.getTypeOfCrm(this))){
            					isValid=true;
								}else{
									// not configured
									isValid = false;
									Toast.makeText(this, getString(R.string.crm_not_configured), Toast.LENGTH_LONG).show();
									Intent intent;
									// Multi-connection mode opens the connection list with the
									// Prefs extra; otherwise the single CRM settings screen opens.
									if (CrmData.isMultiMode()) {
										intent = new Intent(this, MultiLogActivity.class);
										intent.putExtra("Prefs", true);
										}else{
											intent = new Intent(this, CrmPreferencesActivity.class);
										}
			                        startActivity(intent);
								}
            				}
                } else {
                	// Work, Mobile and Fax are checked in that order, and the first bad field
                	// returns false, so at most one phone toast is shown.
                	if (Crm.getTypeOfCrm(this).equalsIgnoreCase("megaplancrm")) {
						if (!isValidMegaplanPhone((EditText)findViewById(R.id.Work))) {return false;}
						if (!isValidMegaplanPhone((EditText)findViewById(R.id.Mobile))) {return false;}
						if (!isValidMegaplanPhone((EditText)findViewById(R.id.Fax))) {return false;}
					}
                	
                }

            }
        }
		return isValid;
	}
	protected boolean isValidMegaplanPhone(EditText ed){
		boolean isValid=true;
		String s=ed.getText().toString().trim();
		// An empty field is valid; a non-empty one is invalid when corectMegaplanPhone returns
		// null.
		if (!TextUtils.isEmpty(s)) 
		if (CardData.corectMegaplanPhone(s)==null){
			isValid=false;
			Toast.makeText(this, String.format(getResources().getString(R.string.megaplan_phone_invalid),s), Toast.LENGTH_LONG).show();
			}
		
		return isValid;
	}
	
	@Override
	protected boolean sendToCrm() {
		Log.i(LOG_TAG,"sendToCrm",1);
		// With no card data nothing is sent and false is returned.
		if (cardData == null) {
			Log.e(LOG_TAG, "onCreate; startLoggingLocation; E: cardData == null",1);
			return false;
		}
		return cardData.sendToCrm(this);
	}
}
