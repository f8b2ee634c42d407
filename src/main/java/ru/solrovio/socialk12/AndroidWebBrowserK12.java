/*
 * Runs a social-network login flow. show() saves the requested network as "requestType" in private
 * preferences, then either opens this activity as an in-app WebView browser or launches an
 * installed native app with startActivityForResult. The host must pass results to the static
 * onActivityResult, which parses the returned tokens and ends in saveStateAndKeys, cancelState or
 * errorState. Each of these writes a "state" code (2, 1 or 0) to the same preferences file and
 * calls a matching native callback. Static fields carry state between the static entry points and
 * the live activity: instance, a pending URL, and the app parameters.
 */
package ru.solrovio.socialk12;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidWebBrowserK12 extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy. setUrl and closeActivity use it to reach the live
	 * activity, and they defer or do nothing when it is null.
	 */
	private static AndroidWebBrowserK12 instance = null;

	private WebView webView = null;
	/**
	 * Holds a URL that setUrl queued while no activity existed. onCreate loads it and clears it,
	 * and onDestroy drops it.
	 */
	private static String requestedURL = null;
	private ProgressDialog dialog = null;
	private static final String TAG = "AndroidWebBrowserK12";
	/**
	 * These request codes are how onActivityResult tells the two native-app flows apart.
	 */
	private static final int SSO_OK_REQUEST_CODE = 31337;
	private static final int SSO_VK_REQUEST_CODE = 61992;	
	/**
	 * Set by setAppParameters and read when the native-app login intents are built.
	 */
	public static String appID;
	public static String appSecret;
	public static boolean useRevoke;
	public static String[] scopes;
	/**
	 * These are the values of socNet in show and of the stored "requestType" key.
	 */
	private static final int USE_BROWSER = 0;
	private static final int USE_VK = 1;
	private static final int USE_OK = 2;

	/**
	 * Compared with each signing certificate of the resolved package in tryAuthorizationOK. The
	 * login intent is sent only on an exact match.
	 */
	private static final String ODKL_APP_SIGNATURE = "3082025b308201c4a00302010202044f6760f9300d06092a864886f70d01010505003071310c300a06035504061303727573310c300a06035504081303737062310c300a0603550407130373706231163014060355040a130d4f646e6f6b6c6173736e696b6931143012060355040b130b6d6f62696c65207465616d311730150603550403130e416e647265792041736c616d6f763020170d3132303331393136333831375a180f32303636313232313136333831375a3071310c300a06035504061303727573310c300a06035504081303737062310c300a0603550407130373706231163014060355040a130d4f646e6f6b6c6173736e696b6931143012060355040b130b6d6f62696c65207465616d311730150603550403130e416e647265792041736c616d6f7630819f300d06092a864886f70d010101050003818d003081890281810080bea15bf578b898805dfd26346b2fbb662889cd6aba3f8e53b5b27c43a984eeec9a5d21f6f11667d987b77653f4a9651e20b94ff10594f76a93a6a36e6a42f4d851847cf1da8d61825ce020b7020cd1bc2eb435b0d416908be9393516ca1976ff736733c1d48ff17cd57f21ad49e05fc99384273efc5546e4e53c5e9f391c430203010001300d06092a864886f70d0101050500038181007d884df69a9748eabbdcfe55f07360433b23606d3b9d4bca03109c3ffb80fccb7809dfcbfd5a466347f1daf036fbbf1521754c2d1d999f9cbc66b884561e8201459aa414677e411e66360c3840ca4727da77f6f042f2c011464e99f34ba7df8b4bceb4fa8231f1d346f4063f7ba0e887918775879e619786728a8078c76647ed";
	
	/**
	 * Native callbacks into the host. Cancelled, error and success outcomes are reported through
	 * the first three, and onRedirect_SOCIALK12 decides per URL whether to reload.
	 */
	public static native void cancelled_SOCIALK12();
	public static native void error_SOCIALK12();
	public static native void authorizationAppSuccess_SOCIALK12(String acc, String ref, int ttl, String id);
	public static native boolean onRedirect_SOCIALK12(String url);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		instance = this;		
		
		webView = new WebView(this);
		
		// Clearing the cache and history here, and the cookies below, means no earlier session
		// data carries into this one.
		webView.clearCache(true);
		webView.clearHistory();
		
		webView.getSettings().setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {				
				// The client can outlive the activity. After onDestroy clears instance, these
				// callbacks return early.
				if (instance == null) {
					return;
				}
				
				try {
					if (instance.dialog != null && instance.dialog.isShowing()) {
						instance.dialog.dismiss();
					}
					// Clears the field on the enclosing activity, which is the same object as
					// instance while it is live.
					dialog = null;
				} catch (Exception e) {
					System.out.println("#### WebViewClient exception!");
					e.printStackTrace();
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (instance == null) {
					return false;
				}
				
				try {
					String loading = getString(R.string.loading);
					// A redirect before the page has finished replaces the dialog still shown.
					if (instance.dialog != null && instance.dialog.isShowing()) {
						instance.dialog.dismiss();
					}
					instance.dialog = new ProgressDialog(instance);
					instance.dialog.setMessage(loading);
					instance.dialog.show();
				} catch (Exception e) {
					System.out.println("#### WebViewClient excption!");
					e.printStackTrace();
				}
				
				// Returning false lets the WebView load url itself. When the native callback
				// returns true, the URL is also loaded with cache-disabling headers.
				if (onRedirect_SOCIALK12(url)) {
					Map<String, String> headers = new HashMap<String, String>();
					headers.put("Cache-Control","no-cache, no-store");
					view.loadUrl(url, headers);					
				}					
					
				return false;
			}
		});
		
		// The sync manager is created before the cookie store is cleared, because older platform
		// versions require it to exist first.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	    cookieManager.removeSessionCookie();
		
		setContentView(webView);
		
		// Picks up a URL that setUrl queued before this activity existed.
		if (requestedURL != null) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Cache-Control","no-cache, no-store");
			webView.loadUrl(requestedURL, headers);
			requestedURL = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		requestedURL = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Loads url at once in the live activity, or stores it for the next onCreate. A later call
	 * made before then replaces the earlier queued URL.
	 */
	public static void setUrl(String url) {
		if (instance != null) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put("Cache-Control","no-cache, no-store");
			instance.webView.loadUrl(url, headers);
			requestedURL = null;
		} else {
			requestedURL = url;
		}
	}
	
	/**
	 * Finishing runs onDestroy, which clears instance and any queued URL.
	 */
	public static void closeActivity() {		
		if (instance != null) {
			instance.finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
     // Back reports a cancel and writes state 1, but the event is not consumed, so the default
     // back handling still runs.
     if (keyCode == KeyEvent.KEYCODE_BACK) {
    	 cancelState(this);
     }
     return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Must run before show for a native flow. The strings and the array are stored by reference,
	 * not copied.
	 */
	public static void setAppParameters(String inAppID, String inAppSecret, boolean revoke, String[] inscopes) {
		appID = inAppID;
		appSecret = inAppSecret;
		useRevoke = revoke;
		scopes = inscopes;
	}
	
	/**
	 * Saves socNet first, because appAuthorization and onActivityResult read it back from
	 * preferences instead of taking it as an argument. Returns true only when a native app was
	 * launched. The browser path and any failed native check return false.
	 */
	public static boolean show(Activity activity, int socNet, long timeout) {
		SharedPreferences pref = activity.getSharedPreferences("ru.solrovio.socialk12.local", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	    editor.putInt("requestType", socNet);
	    editor.commit();
		if (socNet == USE_BROWSER) {
			activity.startActivity(new Intent(activity, AndroidWebBrowserK12.class));
			return false;
		} else {
			//TODO: timeout			
			return appAuthorization(activity);
		}		
	}
	
	/**
	 * Resolves the fixed login activity, then requires one of its package's signatures to equal
	 * ODKL_APP_SIGNATURE before sending the client id, the secret and any scopes. Returns false
	 * without calling errorState when the app is absent, lacks that certificate, or fails to
	 * start.
	 */
	private static boolean tryAuthorizationOK(Activity activity) {
		Intent targetIntent = new Intent();
        targetIntent.setClassName("ru.ok.android", "ru.ok.android.external.LoginExternal");
        
        ResolveInfo info = activity.getPackageManager().resolveActivity(targetIntent, 0);
        if (info != null) {
        	
        	boolean ok = false;
        	try {
				PackageInfo pkg = activity.getPackageManager().getPackageInfo(info.activityInfo.packageName, PackageManager.GET_SIGNATURES);
				
				// The loop keeps going after a match, and any one matching certificate is enough.
				for (Signature s : pkg.signatures) {
					String sendSignature = s.toCharsString();
					if (sendSignature.equals(ODKL_APP_SIGNATURE)) {
						ok = true;
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        	
			if (ok) {
				targetIntent.putExtra("client_id", appID);
				targetIntent.putExtra("client_secret", appSecret);
				if (scopes != null && scopes.length > 0) {
					targetIntent.putExtra("scopes", scopes);
				}
			
				try {
					activity.startActivityForResult(targetIntent, SSO_OK_REQUEST_CODE);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
					return false;
				}
				
				return true;
			}
        }
		
		return false;
	} 
	
	/**
	 * Requires both the package and an activity for the SDK_AUTH action. Unlike the other native
	 * path, a missing PackageManager is reported through errorState.
	 */
	public static boolean tryAuthorizationVK(Activity activity) {
		PackageManager pm = activity.getPackageManager();
		if (pm==null) {
			errorState(activity);
			return false;
		}
		
		boolean vkAppcompatible = true;	
		/* Check necessary version */
		try {
			pm.getPackageInfo("com.vkontakte.android", PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			vkAppcompatible = false;
		}
		
		/* Check activity */
		Intent queryIntent = new Intent("com.vkontakte.android.action.SDK_AUTH");
		queryIntent.setPackage("com.vkontakte.android");
		List<ResolveInfo> lri = pm.queryIntentActivities(queryIntent, PackageManager.MATCH_DEFAULT_ONLY);
		vkAppcompatible = vkAppcompatible && (lri.size()>0);
		
		if (!vkAppcompatible) {
			return false;
		}
		
		// Joins the scopes with commas: {"friends","wall"} gives "friends,wall", and an empty
		// array gives "". scopes must be set before this runs.
		String scopeList = "";
		for (int i=0;i<scopes.length;i++) {
			scopeList = scopeList.concat(scopes[i]);
			if (i<scopes.length-1) {
				scopeList = scopeList.concat(",");
			}
		}		
		
		Intent intent = new Intent("com.vkontakte.android.action.SDK_AUTH",null);		
		intent.setPackage("com.vkontakte.android");
		intent.putExtra("version", "5.27");		
		// appID must be a decimal integer string here, since it is sent as an int.
		intent.putExtra("client_id", Integer.parseInt(appID));
		if (useRevoke) {
			intent.putExtra("revoke", true);
		}
		intent.putExtra("scope", scopeList);
		try {
			activity.startActivityForResult(intent, SSO_VK_REQUEST_CODE);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Host activities pass their results here. For the OK request, RESULT_OK with an access token
	 * saves it, a missing token is an error, and a cancel is reported. Other result codes and
	 * unknown request codes are ignored.
	 */
	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		SharedPreferences pref = activity.getSharedPreferences("ru.solrovio.socialk12.local", MODE_PRIVATE);
	    int requestType = pref.getInt("requestType", USE_BROWSER);

		if (requestCode == SSO_OK_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				String accessKey = data.getStringExtra("access_token");
				String refreshKey = data.getStringExtra("refresh_token");
				if (accessKey != null) {
					saveStateAndKeys(activity, USE_OK, accessKey, refreshKey, 0, "");
				} else {
					errorState(activity);
				}
			} else if (resultCode == RESULT_CANCELED) {
				cancelState(activity);
				return;
			}
		} else if (requestCode == SSO_VK_REQUEST_CODE) {
			// A null intent counts as an error only when the user did not cancel. A cancel is
			// reported even when data is null.
			if (data == null && resultCode != RESULT_CANCELED) {
				errorState(activity);
				return;
			}
			
			if (resultCode == RESULT_CANCELED) {
				cancelState(activity);
				return;
			} else if (resultCode == RESULT_OK) {
				Map<String, String> params = new HashMap<String, String>();
				// Token data arrives in one of two forms. It may come as separate extras, each
				// copied as a string, or as one "extra-token-data" string of key=value pairs
				// joined by &.
				if (!data.hasExtra("extra-token-data")) {
					if (data.getExtras() == null) {
						errorState(activity);
						return;
					}
					for (String key : data.getExtras().keySet()) {
						params.put(key, String.valueOf(data.getExtras().get(key)));
					}
				} else {
					String rawToken = data.getStringExtra("extra-token-data");
					String[] rawTokenData = rawToken.split("&");
					for (String rToken: rawTokenData) {
						// For example, "access_token=abc&user_id=5&expires_in=0" gives three
						// entries. A piece that does not split into exactly two parts, such as
						// "a=" or "a=b=c", ends the flow as cancelled, not as an error.
						String[] entry = rToken.split("=");
						if (entry.length==2) {
							params.put(entry[0], entry[1]);
						} else {
							cancelState(activity);							
							return;
						}
					}
				}
				checkParamsVK(activity, params);
			}
		}
	}
			
	/**
	 * A missing or non-numeric expires_in makes parseInt throw, and that exception becomes
	 * errorState. A missing token or user id is passed on as null. This flow has no refresh token,
	 * so "" is saved in its place.
	 */
	private static void checkParamsVK(Context context, Map<String, String> params) {		
		try {
			String acc = params.get("access_token");
			String user_id = params.get("user_id");
			int ttl = Integer.parseInt(params.get("expires_in"));
			
			saveStateAndKeys(context, USE_VK, acc, "", ttl, user_id);
		} catch (Exception e) {
			errorState(context);
		}		
	}
	
	/**
	 * Dispatches on the stored "requestType". USE_BROWSER and unknown values return false.
	 */
	private static boolean appAuthorization(Activity activity) {
		SharedPreferences pref = activity.getSharedPreferences("ru.solrovio.socialk12.local", MODE_PRIVATE);
	    int socNet = pref.getInt("requestType", USE_BROWSER);		
		
		if (socNet == USE_OK) {
			return tryAuthorizationOK(activity);
		} else if (socNet == USE_VK) {
			return tryAuthorizationVK(activity);
		}
		
		return false;
	}
		
	/**
	 * All keys are written in one synchronous commit before the native success callback runs. The
	 * OK path passes a ttl of 0 and an id of "".
	 */
	private static void saveStateAndKeys(Context context, int socialNetwork, String accessKey, String refreshKey, int ttl, String id) {
		SharedPreferences pref = context.getSharedPreferences("ru.solrovio.socialk12.local", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	    editor.putString("accessToken", accessKey);
	    editor.putString("refreshToken", refreshKey);
	    editor.putString("UserID", id);
	    editor.putInt("accessTokenTTL", ttl);
	    editor.putInt("state", 2);
	    //Auth success!
	    editor.putInt("currentSocNet", socialNetwork);
	    editor.commit();

	    authorizationAppSuccess_SOCIALK12(accessKey, refreshKey, ttl, id);
	}
	
	/**
	 * These helpers use the same preferences file as the login flow, so callers can read or clear
	 * keys such as "state" and "accessToken".
	 */
	public static void removeValue(Context context, String key) {
		SharedPreferences pref = context.getSharedPreferences("ru.solrovio.socialk12.local", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.remove(key);
		editor.commit();		
	}
	
	public static int getIntValue(Context context, String key, int defaultValue) {
		SharedPreferences pref = context.getSharedPreferences("ru.solrovio.socialk12.local", MODE_PRIVATE);
		return pref.getInt(key, defaultValue);
	}
	
	public static String getStringValue(Context context, String key, String defaultValue) {
		SharedPreferences pref = context.getSharedPreferences("ru.solrovio.socialk12.local", MODE_PRIVATE);
		return pref.getString(key, defaultValue);
	}
		
	/**
	 * The native callback runs before state 1 is committed, the reverse of saveStateAndKeys, which
	 * commits first.
	 */
	private static void cancelState(Context context) {
		cancelled_SOCIALK12();
		SharedPreferences pref = context.getSharedPreferences("ru.solrovio.socialk12.local", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	    editor.putInt("state", 1);
	    editor.commit();
	}
	
	/**
	 * Uses the same order as cancelState and writes state 0.
	 */
	private static void errorState(Context context) {		
		error_SOCIALK12();
		SharedPreferences pref = context.getSharedPreferences("ru.solrovio.socialk12.local", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
	    editor.putInt("state", 0);
	    editor.commit();
	}
}
