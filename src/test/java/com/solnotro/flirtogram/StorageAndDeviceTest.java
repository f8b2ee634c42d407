/*
 * Robolectric tests of KVStorage, which keeps values in its own preferences file, and of
 * DeviceInfo's memory, version, volume, id, vibration and language figures. Each figure is read
 * back from values set on the system services or their shadows.
 */
package com.solnotro.flirtogram;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVibrator;

import ru.solrovio.socialk12.KVStorage;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageAndDeviceTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void keyValueStorageKeepsValuesInItsOwnFile() {
        // Statics.reset left KVStorage with no context, so this write does not show, and reads
        // return the defaults "" and -1.
        KVStorage.setStringValue("name", "Anna");
        assertEquals("", KVStorage.getStringValue("name"));
        assertEquals(-1, KVStorage.getIntValue("age"));

        KVStorage.setContext(app);
        KVStorage.setStringValue("name", "Anna");
        KVStorage.setIntValue("age", 30);
        assertEquals("Anna", KVStorage.getStringValue("name"));
        assertEquals(30, KVStorage.getIntValue("age"));
        assertEquals(30, app.getSharedPreferences("ru.solrovio.socialk12.prefs", Context.MODE_PRIVATE).getInt("age", 0));
        KVStorage.removeValue("name");
        assertEquals("", KVStorage.getStringValue("name"));
    }

    @Test
    public void deviceInfoGivesTheDevicesFigures() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3221225472 bytes is 3 × 1024 × 1024 × 1024, so totalRam gives 3072 in MiB. 1048575 is
        // one byte short of 1 MiB and truncates to 0.
        memory.totalMem = 3221225472L;
        memory.availMem = 1048575L;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3072, DeviceInfo.totalRam(app));
        assertEquals(0, DeviceInfo.availableRAM(app));
        assertEquals(Build.VERSION.SDK_INT, DeviceInfo.getVersion());
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
        assertEquals(5, DeviceInfo.getSystemStreamVolume(app));
        assertEquals(android.provider.Settings.Secure.getString(app.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID), DeviceInfo.getDeviceID(app));

        // The duration comes in as a String: "500" vibrates for 500 ms.
        DeviceInfo.giftVibrate(app, "500");
        assertEquals(500, ((ShadowVibrator) shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE))).getMilliseconds());
    }

    @Test
    public void russianSpeakingLanguagesFoldToRu() {
        // The default locale is shared by the whole process, so the finally block restores it even
        // when an assertion fails.
        Locale before = Locale.getDefault();
        try {
            // All four codes fold to "ru", while German keeps its own code.
            for (String language : new String[] {"ru", "uk", "kk", "ro"}) {
                Locale.setDefault(new Locale(language));
                assertEquals("ru", DeviceInfo.getLanguage());
                assertTrue(DeviceInfo.isRussianSpokenCountry());
            }
            Locale.setDefault(Locale.GERMAN);
            assertEquals("de", DeviceInfo.getLanguage());
            assertFalse(DeviceInfo.isRussianSpokenCountry());
        } finally {
            Locale.setDefault(before);
        }
    }
}
