/*
 * Receives URL intents, saves the URL's scheme-specific part in shared preferences, and hands
 * control to the main activity. If no live reference to FDCActivity exists, it starts a new
 * FDCActivity; otherwise it starts that activity's own current intent. It then finishes itself. An
 * intent with no data does none of this, and the activity stays open.
 */
package com.solnotro.flirtogram;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

public class UrlListener extends Activity {

    Context context;

    public final static String UTM_CAMPAIGN = "utm_campaign";
    public final static String UTM_SOURCE = "utm_source";
    public final static String UTM_MEDIUM = "utm_medium";
    public final static String UTM_TERM = "utm_term";
    public final static String UTM_CONTENT = "utm_content";
    public static final String REFERRER = "REF";




    private final String[] sources = {UTM_CAMPAIGN, UTM_SOURCE, UTM_MEDIUM, UTM_TERM, UTM_CONTENT};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("###\n###\n### RECIVE URL!!!!\n###\n###");

        final Intent intent = getIntent();
        final Uri uri = intent.getData();

        if( uri != null )
        {
           	String scheme = uri.getScheme();
            String fullPath = uri.getEncodedSchemeSpecificPart();

            System.out.println("###\n###\n### (listaner) URL: scheme=" + scheme + "fullPath=" + fullPath);

            // Store the opened URL so the main activity can pick it up
            SharedPreferences sp = getSharedPreferences( "com.companyk12.FDCActivity.openUrlPath", 0 );
            SharedPreferences.Editor spe = sp.edit();
            spe.putString( "url", fullPath );
            // commit writes synchronously, so the URL is stored before the main activity is
            // started below.
            spe.commit();

        	Intent i = null;
        	System.out.println("###\n###\n### activityK12 ref = " + FDCActivity.mActivityRef);

            // Falls back to a new FDCActivity intent both when the reference was never set and
            // when its target has been cleared.
            if(FDCActivity.mActivityRef == null || FDCActivity.mActivityRef.get() == null)
            {
                System.out.println("###\n###\n### \u041f\u043e\u043b\u0443\u0447\u0438\u043b\u0438 \u043d\u0443\u043b\u0435\u0432\u043e\u0443 \u0441\u0441\u044b\u043b\u043a\u0443!!!");
                i = new Intent(UrlListener.this, FDCActivity.class);
            } else
            {
                // Reuses the running activity's own intent, so the URL reaches that activity only
                // through the saved preference and not through the intent.
                i = FDCActivity.mActivityRef.get().getIntent();
                System.out.println("###\n###\n### \u041f\u043e\u043b\u0443\u0447\u0438\u043b\u0438 \u0441\u0441\u044b\u043b\u043a\u0443 \u043d\u0430 \u0430\u043a\u0442\u0438\u0432\u0438\u0442\u0438!!!");
            }
        	startActivity(i);

            // Finishing here means the back button does not return to this activity.
            finish();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
