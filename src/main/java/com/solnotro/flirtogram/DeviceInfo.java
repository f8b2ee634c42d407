/*
 * Static helpers that query the Android system for device facts: SDK level, total and free memory
 * in mebibytes, system stream volume, the secure device identifier and a language code, plus one
 * that vibrates for a given duration. Each takes its Context only to reach a system service or
 * content resolver, so no state is kept between calls. The two native methods have their bodies in
 * a loaded native library, and calling them without one throws UnsatisfiedLinkError.
 */
package com.solnotro.flirtogram;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;
import android.os.VibrationEffect;
import android.os.Vibrator;

import java.util.Locale;

public class DeviceInfo {
    static final String TAG = "#######";
    public static int getVersion()    {
        return    Build.VERSION.SDK_INT;
    }
    public static long totalRam(Context context){
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // totalMem is in bytes, and dividing by 1048576 (2^20) truncates to whole mebibytes, so
        // 3,221,225,472 bytes reports 3072.
        return mi.totalMem/1048576L;
    }
    public static int getSystemStreamVolume(Context context){
        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // Returns the current volume index on the system stream, from 0 up to that stream's
        // device-specific maximum, not a percentage.
        return audio.getStreamVolume(AudioManager.STREAM_SYSTEM);

    }

    public static long availableRAM(Context context){
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Same bytes-to-mebibytes truncation as totalRam, applied to the memory currently
        // available.
        return mi.availMem / 1048576L;
    }

    public static String getDeviceID(Context context){
        return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }
    public  native Activity getActivity();

    public static String getLanguage()
    {
        String language = Locale.getDefault().getLanguage();
        // The listed codes all map to "ru", and any other code comes back unchanged: a Kazakh
        // locale "kk" yields "ru", while "en" stays "en".
        String [] russianSpeakingCountry = {"ru","az","hy","be","kk","ky","ro","tg","tk","uz","uk"};
        for (int i=0;i<russianSpeakingCountry.length;i++)
            if (russianSpeakingCountry[i].equals(language)) {
                language = "ru";
                break;
            }
        return language;

    }

    /**
     * Uses the same list as getLanguage, so this is true exactly when getLanguage returns "ru".
     */
    public  static boolean isRussianSpokenCountry() {
        String language = Locale.getDefault().getLanguage();
        String [] russianSpeakingCountry = {"ru","az","hy","be","kk","ky","ro","tg","tk","uz","uk"};
        for (int i=0;i<russianSpeakingCountry.length;i++)
            if (russianSpeakingCountry[i].equals(language)) {
                return true;
            }
        return false;
    }
    public static void giftVibrate(Context ctx, String seconds) {
        Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // The parsed number is passed as milliseconds to both vibrate calls, so "500" vibrates for
        // half a second, and non-numeric text throws NumberFormatException before any vibration.
        int secondI = Integer.parseInt(seconds);
        System.out.println("#### vibrator recived: " + vibrator);
        // The hasVibrator result is only logged, and vibration is requested either way.
        if (vibrator.hasVibrator()) {
            System.out.println("#### Can Vibrate YES");
        }else {
            System.out.println("#### Can Vibrate NO");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(secondI, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            vibrator.vibrate(secondI);
        }
    }


    private static String getDownloadDir(){
        // Absolute path of the shared public Downloads folder on external storage.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }
    public static native void onLocationAccessRecieved(boolean value);
}
