/*
 * Second intro screen. It hides two texts for "pro" builds, the Next tap records in the "Prefs"
 * file that the intro was shown and closes, and the back key returns to IntroActivity.
 */
package com.fenvidex.businesscardreader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class IntroActivity2 extends ZeroActivity {
    /**
     * commit writes synchronously, so the flag is stored before onNextClick calls finish.
     */
    private void IntroShowed(){
        // The "Prefs" file and the "IntroViewShowed" key are written here.
        SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("IntroViewShowed", true);
        editor.commit();
    }

    /**
     * Both checks use the same condition, and each hides one view for "pro" builds.
     */
    private void onUpdate(){
        if(getString(R.string.app_type).equalsIgnoreCase("pro")) {
            TextView noteTextView = (TextView) findViewById(R.id.Intro_2_1_Title);
            noteTextView.setVisibility(View.GONE);
        }
        if(getString(R.string.app_type).equalsIgnoreCase("pro")) {
            TextView noteTextView = (TextView) findViewById(R.id.Intro_2_Note);
            noteTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // Back reopens the first intro screen instead of just closing this one.
        startActivity(new Intent(getApplicationContext(), IntroActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.intro2);
        onUpdate();
    }

    public void onNextClick(View view){
        IntroShowed();
        finish();
    }
}
