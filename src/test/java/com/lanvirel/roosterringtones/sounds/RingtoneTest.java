/*
 * Robolectric tests that drive the sound screen's row context menu and check what each pick
 * starts: the SetRingtoneService intent with its type and item extras, the refusal toasts and the
 * share intent. After the started services run, they also check the default ringtone's MediaStore
 * row. Each test gets a fresh screen with mounted storage and granted write permission, so tests
 * that want a refusal or a permission detour change that state themselves. nextRingtoneIntent
 * skips other started services, so assertions only ever see the ringtone service's intents.
 */
package com.lanvirel.roosterringtones.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

/** Setting a row's sound as ringtone, notification or alarm sound, and sharing a row. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Extra holding the RingtoneManager type; tests read it with a default of -1, so a missing
     * extra fails the equality check instead of matching a type.
     */
    private static final String EXTRA_TYPE = "com.lanvirel.roosterringtones.sounds.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Extra holding the parcelled AudioItem, whose uri field is compared with asset file names.
     */
    private static final String EXTRA_ITEM = "com.lanvirel.roosterringtones.sounds.SetRingtoneService.AUDIO_ITEM";

    private Application app;
    /**
     * Rebuilt before every test, so menu picks and dialogs from one test never reach another.
     */
    private Audio270510 activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mounted storage plus granted permission is the path on which the service starts at once;
        // refusal tests switch these afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = TrackInfoTest.startScreen();
    }

    /**
     * Drains the application's started-service queue until it finds an intent aimed at
     * SetRingtoneService, or returns null once the queue is empty. Each call consumes the intents
     * it skips and the one it returns, so a later call never sees them again.
     */
    private Intent nextRingtoneIntent() {
        Intent intent = shadowOf(app).getNextStartedService();
        while ((intent != null) && !SetRingtoneService.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(app).getNextStartedService();
        }
        return intent;
    }

    @Test
    public void ringtoneFromTheContextMenuCopiesTheSoundAndMakesItTheDefault() throws Exception {
        TrackInfoTest.pickFromContextMenu(activity, 0, R.string.audio_context_menu_ringtone);
        // Runs the recorded service starts, including SetRingtoneService, so the copy and the
        // default-ringtone change exist before the query below.
        new RunningServices().runStarted();

        // The default ringtone is the sound's MediaStore row, whose file in the Ringtones folder
        // holds the asset's bytes.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.Audio.AudioColumns.IS_RINGTONE}, null, null, null)) {
            // Fails when the default ringtone URI points at no MediaStore row.
            assertTrue(row.moveToFirst());
            assertArrayEquals(app.getAssets().open("crow_1.wav").readAllBytes(), Files.readAllBytes(new File(row.getString(0)).toPath()));
            // Slashes are stripped, so a stored path of "Ringtones/" or "Ringtones" both match
            // DIRECTORY_RINGTONES.
            assertEquals(Environment.DIRECTORY_RINGTONES, row.getString(1).replace("/", ""));
            // IS_RINGTONE reads back as the integer 1 when the row is flagged as a ringtone.
            assertEquals(1, row.getInt(2));
        }
    }

    @Test
    public void requestCodesOneTwoThreeSetRingtoneNotificationAndAlarm() {
        // Parallel arrays: menuTexts[i] must yield types[i]; for example i = 1 picks the
        // notification entry and expects TYPE_NOTIFICATION.
        int[] menuTexts = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        // With storage access the service starts at once.
        for (int i = 0; i < 3; i++) {
            TrackInfoTest.pickFromContextMenu(activity, 1, menuTexts[i]);
            assertEquals(types[i], nextRingtoneIntent().getIntExtra(EXTRA_TYPE, -1));
        }
        // Without it the request code comes back through the permission result.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        for (int i = 0; i < 3; i++) {
            TrackInfoTest.pickFromContextMenu(activity, 1, menuTexts[i]);
            // With permission denied, the pick starts no service and asks for permission instead.
            assertNull(nextRingtoneIntent());
            // The user allows it in the system's permission screen.
            Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
            Intent intent = nextRingtoneIntent();
            assertEquals(types[i], intent.getIntExtra(EXTRA_TYPE, -1));
            // Row 1 maps to crow_2.wav; rows are zero-based, so row 0 is crow_1.wav and row 2 is
            // crow_3.wav.
            assertEquals("crow_2.wav", ((AudioItem) intent.getParcelableExtra(EXTRA_ITEM)).uri);
        }
    }

    /**
     * Sets this app's WRITE_SETTINGS app-op mode for its own uid; MODE_ERRORED refuses it and
     * MODE_ALLOWED grants it.
     */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    @Test
    public void withoutWriteSettingsTheRequestResumesAfterTheSettingsScreen() {
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        TrackInfoTest.pickFromContextMenu(activity, 2, R.string.audio_context_menu_alarm_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs work posted to the main looper by the click before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen is started with request code 50, and its result is what resumes the
        // pending alarm request.
        assertEquals(50, settings.requestCode);
        // While the settings screen is open, the ringtone service has not been started.
        assertNull(nextRingtoneIntent());

        // The mode is switched before the result is delivered, so the activity sees writing
        // allowed when the result arrives.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        Intent intent = nextRingtoneIntent();
        assertEquals(RingtoneManager.TYPE_ALARM, intent.getIntExtra(EXTRA_TYPE, -1));
        assertEquals("crow_3.wav", ((AudioItem) intent.getParcelableExtra(EXTRA_ITEM)).uri);
    }

    @Test
    public void refusalsShowTheirToastAndStartNothing() {
        // Removed storage makes the notification pick refuse, and the toast names the sound type
        // it could not set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        TrackInfoTest.pickFromContextMenu(activity, 0, R.string.audio_context_menu_notification_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        // Storage is restored so the later refusals in this test come from their own causes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // The private playlist field is read by reflection so a live row can be appended to it.
        Playlist playlist = ReflectionHelpers.getField(activity, "playlist");
        playlist.tracks.add(new AudioItem("Farm Radio", "http://127.0.0.1:9/stream", "", AudioItem.Source.LIVE));
        // Group 3 is the alarm-sound action on the new last row; live streams are refused with
        // their own toast.
        TrackInfoTest.select(activity, 3, playlist.size() - 1);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        // No phone radio makes the ringtone action (group 1) refuse with the Wi-Fi toast.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        TrackInfoTest.select(activity, 1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // Because nextRingtoneIntent drains the queue, null here shows none of the three refusals
        // started the service.
        assertNull(nextRingtoneIntent());
    }

    @Test
    public void shareSendsTheRowsTitleAndUri() {
        TrackInfoTest.pickFromContextMenu(activity, 0, R.string.audio_context_menu_share);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The share text is "Listening to", then the row-0 title, then its file name.
        assertEquals("Listening to Morning Crow crow_1.wav", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
