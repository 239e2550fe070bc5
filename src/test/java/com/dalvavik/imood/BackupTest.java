/*
 * Exercises the Dropbox backup screen end to end against a local DropboxStubServer whose folder is
 * a temporary directory, so each test can place files there and read back what the app uploads.
 * Every test starts from a home screen and data manager set up before it, reaches BackupActivity
 * through the settings screen, and waits on the screen's info text and progress dialog while
 * background tasks run. The cases cover sign-in, the listing of the newest backup, uploading with
 * removal of older backups, failures and cancelling, and restoring, including that an invalid file
 * leaves the data untouched.
 */
package com.dalvavik.imood;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.widget.TextView;

import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.data.data.MoodEntry;
import com.dalvavik.imood.ui.BackupActivity;
import com.dalvavik.imood.ui.EditEntryActivity;
import com.dalvavik.imood.ui.HomeActivity;
import com.dalvavik.imood.ui.SettingsActivity;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.android.AuthActivity;

import dropboxstub.DropboxStubServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackupTest extends AppTest {

    /**
     * The backup name the app uploads for this device, built from the device's manufacturer and
     * model; the info text shows it without the .backup extension.
     */
    private static final String DEVICE_BACKUP = Build.MANUFACTURER + "_" + Build.MODEL + ".backup";

    private DropboxStubServer dropbox;
    private HomeActivity home;
    private IMoodDataManager data;

    @Before
    public void startDropbox() throws Exception {
        // Files written into this directory appear in the server's listings, which is how
        // dropboxFile seeds older backups.
        dropbox = new DropboxStubServer(Files.createTempDirectory("dropbox").toFile());
        dropbox.start();
        home = ExportTest.home(this);
        data = IMoodDataManager.getInstance(home);
    }

    @After
    public void stopDropbox() {
        dropbox.stop();
        // AuthActivity.result is static, so it is cleared to keep one test's sign-in from reaching
        // the next.
        AuthActivity.result = null;
    }

    private BackupActivity backupScreen() {
        // Each call opens a new BackupActivity, which starts its own listing, so a test can open
        // it again to see a changed folder.
        SettingsActivity settings = ExportTest.click(home, R.id.settings, SettingsActivity.class);
        return ExportTest.click(settings, R.id.backup, BackupActivity.class);
    }

    private static String info(BackupActivity backup) {
        return ((TextView) backup.findViewById(R.id.backup_info)).getText().toString();
    }

    /** Waits for the listing that a screen opened with a token starts. */
    private static BackupActivity listed(final BackupActivity backup) {
        // The info text stays empty until the listing finishes, so any text means it is done;
        // waitFor drives the main looper meanwhile.
        waitFor(() -> !info(backup).isEmpty());
        return backup;
    }

    /** Waits for the task whose progress dialog is showing, and for the listing that follows it. */
    private static void finish(final BackupActivity backup) {
        // Must run right after the click that shows the dialog, since the latest dialog is taken;
        // it then waits until that dialog is gone and the info text is not empty.
        final Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing() && !info(backup).isEmpty());
    }

    private static void confirm() {
        // Presses the positive button of the newest alert, then idles so that work it posts to the
        // main looper runs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A file in the Dropbox folder, last changed at the given time. */
    private File dropboxFile(String name, String content, int year, int month, int day, int hour) throws Exception {
        File file = new File(dropbox.root(), name);
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        Calendar time = Calendar.getInstance();
        // Months are passed one-based and converted for Calendar, so month 2 becomes 1;
        // setLastModified then gives the file the age that the listing checks rely on.
        time.set(year, month - 1, day, hour, 0, 0);
        file.setLastModified(time.getTimeInMillis());
        return file;
    }

    /** Makes an entry with a picture picked from the library and cropped by the crop app. */
    private MoodEntry addEntryWithPicture(String text) throws Exception {
        EditEntryActivity edit = ExportTest.startEntry(home, 3, text, 2024, 4, 2, 12, 0);
        File source = new File(Files.createTempDirectory("library").toFile(), "photo.png");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", source);
        edit.findViewById(R.id.image_button).performClick();
        // The first item of the image dialog leads to a library pick, as the ACTION_PICK check
        // below confirms.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        Intent crop = shadowOf(edit).getNextStartedActivity();
        // The crop intent names the output file; copying the source there gives the screen a
        // cropped picture when the result arrives.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.copy(source.toPath(), new File(cropped.getPath()).toPath());
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
        ExportTest.done(edit);
        // The entry is found by its text, so callers give each picture entry a text that no other
        // entry has.
        for (MoodEntry entry : data.getAllMoodEntry()) {
            if (entry.getText().equals(text)) {
                return entry;
            }
        }
        throw new AssertionError("no entry " + text);
    }

    private static File file(String uri) {
        return new File(Uri.parse(uri).getPath());
    }

    /** The archive's entries: name -> content. */
    private static Map<String, byte[]> unzip(File file) throws Exception {
        // A TreeMap keeps the names sorted; each entry is read fully before the next one is
        // opened.
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(file.toPath()))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                entries.put(entry.getName(), out.toByteArray());
            }
        }
        return entries;
    }

    @Test
    public void signInStartsDropboxAuthThenListsAndReplaysTheButton() {
        SettingsActivity settings = ExportTest.click(home, R.id.settings, SettingsActivity.class);
        settings.findViewById(R.id.backup).performClick();
        ActivityController<BackupActivity> controller = Robolectric.buildActivity(BackupActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        BackupActivity backup = controller.get();

        backup.findViewById(R.id.backup).performClick();
        // Without a stored token, the backup button first starts the Dropbox sign-in and uploads
        // nothing.
        assertEquals(AuthActivity.class.getName(), shadowOf(backup).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, dropbox.root().list().length);

        // The sign-in stand-in: the token a finished Dropbox sign-in hands back.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, "token-1").putExtra(AuthActivity.EXTRA_UID, "1");
        // Pausing and resuming lets the screen pick up the sign-in result; it then stores the
        // token, runs the backup that was requested and lists it.
        controller.pause().resume();
        waitFor(() -> new File(dropbox.root(), DEVICE_BACKUP).exists() && info(backup).contains(DEVICE_BACKUP.replace(".backup", "")));
        assertEquals("token-1", data.getDropboxTokenKey());
        assertEquals("Test User", data.getDropboxAccountName());
    }

    @Test
    public void infoShowsTheNewestBackupOrThatNoneWasFound() throws Exception {
        data.storeDropboxTokenKey("token-1");
        // With a token but an empty folder, the info text says no backup was found.
        assertEquals(home.getString(R.string.buckup_not_found), info(listed(backupScreen())));

        dropboxFile("Old.backup", "old", 2024, 1, 1, 9);
        dropboxFile("New.backup", "new", 2024, 2, 1, 10);
        dropboxFile("Later.txt", "not a backup", 2024, 3, 1, 11);
        // Only .backup files count: the .txt file is the newest but is ignored, and the newer of
        // the two backups is shown by its time and by its name without the extension.
        assertEquals("Last backup: 2/1/24 10:00 AM\nNew", info(listed(backupScreen())));
    }

    @Test
    public void backupUploadsTheArchiveDeletesTheOlderOnesAndRenamesIt() throws Exception {
        ExportTest.addEntry(home, 2, "Cake day #cake", 2024, 4, 1, 9, 0);
        MoodEntry pictured = addEntryWithPicture("Beach");
        dropboxFile("Old.backup", "old", 2024, 1, 1, 9);
        dropboxFile("Other.backup", "other", 2024, 1, 2, 9);
        data.storeDropboxTokenKey("token-1");
        BackupActivity backup = listed(backupScreen());

        backup.findViewById(R.id.backup).performClick();
        // With more than one older backup present, the app warns before uploading, and the upload
        // starts after the warning is confirmed.
        assertEquals(home.getString(R.string.backup_multiple), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        finish(backup);
        // After a successful upload, the older backups are gone and only this device's backup is
        // left.
        assertArrayEquals(new String[] {DEVICE_BACKUP}, dropbox.root().list());
        assertTrue(info(backup), info(backup).endsWith("\n" + DEVICE_BACKUP.replace(".backup", "")));

        Map<String, byte[]> archive = unzip(new File(dropbox.root(), DEVICE_BACKUP));
        File photo = file(pictured.getPhotoUri()), thumb = file(pictured.getThumbUri());
        // The archive holds exactly the entry list, the mood list and the two image files, each
        // under a leading slash.
        assertEquals(new TreeSet<>(Arrays.asList("/backup.json", "/moods.json", "/imageStore/" + photo.getName(),
                "/imageStore/" + thumb.getName())), archive.keySet());
        assertArrayEquals(Files.readAllBytes(photo.toPath()), archive.get("/imageStore/" + photo.getName()));
        assertArrayEquals(Files.readAllBytes(thumb.toPath()), archive.get("/imageStore/" + thumb.getName()));
        // Entries are stored newest first, so index 0 is the picture entry and index 1 the earlier
        // cake entry; the archive writes the app's level 2 as 8.
        JSONArray entries = new JSONArray(new String(archive.get("/backup.json"), "UTF-8"));
        assertEquals(2, entries.length());
        assertEquals("Cake day #cake", entries.getJSONObject(1).getJSONObject("moodDescription").getString("comment"));
        assertEquals(8, entries.getJSONObject(1).getInt("moodLevel"));
        assertEquals(photo.getName(), entries.getJSONObject(0).getJSONObject("moodDescription").getString("photoName"));
        JSONArray moods = new JSONArray(new String(archive.get("/moods.json"), "UTF-8"));
        assertEquals(10, moods.length());
        assertEquals("Awful", moods.getJSONObject(9).getString("text"));
        int color = data.getMoodColor(9);
        // Mood colours are exported as red, green and blue components, so a colour with components
        // 10, 20 and 30 becomes [10,20,30].
        assertEquals(String.format("[%d,%d,%d]", Color.red(color), Color.green(color), Color.blue(color)),
                moods.getJSONObject(9).getJSONArray("color1").toString());
    }

    @Test
    public void failedUploadKeepsTheOlderBackups() throws Exception {
        dropboxFile("Old.backup", "old", 2024, 1, 1, 9);
        data.storeDropboxTokenKey("token-1");
        BackupActivity backup = listed(backupScreen());
        // Upload calls fail from here on, and the error reaches the info text as a
        // ServerException.
        dropbox.failCalls("/2/files/upload");

        backup.findViewById(R.id.backup).performClick();
        finish(backup);
        // A failed upload deletes nothing: Old.backup is still the only file.
        assertArrayEquals(new String[] {"Old.backup"}, dropbox.root().list());
        assertTrue(info(backup), info(backup).startsWith("ServerException: "));
    }

    @Test
    public void archiveOfSeveralChunksUploadsWhole() throws Exception {
        File photo = file(addEntryWithPicture("Big picture").getPhotoUri());
        // 17 MiB plus 1000 bytes, i.e. 17,826,792 bytes of seeded random data, which barely
        // compresses, so the archive stays larger than that.
        byte[] big = new byte[(17 << 20) + 1000];
        new Random(1).nextBytes(big);
        Files.write(photo.toPath(), big);
        data.storeDropboxTokenKey("token-1");
        BackupActivity backup = listed(backupScreen());

        backup.findViewById(R.id.backup).performClick();
        finish(backup);
        // The picture must come back byte for byte from the uploaded archive.
        assertArrayEquals(big, unzip(new File(dropbox.root(), DEVICE_BACKUP)).get("/imageStore/" + photo.getName()));
    }

    @Test
    public void cancelDuringTheUploadKeepsTheOlderBackups() throws Exception {
        byte[] big = new byte[17 << 20];
        new Random(1).nextBytes(big);
        Files.write(file(addEntryWithPicture("Big picture").getPhotoUri()).toPath(), big);
        dropboxFile("Old.backup", "old", 2024, 1, 1, 9);
        data.storeDropboxTokenKey("token-1");
        BackupActivity backup = listed(backupScreen());

        backup.findViewById(R.id.backup).performClick();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The back press waits until the progress title shows that the upload itself is under way.
        waitFor(() -> home.getString(R.string.uploading_data).equals(shadowOf(progress).getTitle()));
        progress.onBackPressed();
        waitFor(() -> "Canceled".equals(ShadowToast.getTextOfLatestToast()));
        // A cancelled upload keeps the old backup and leaves no new one.
        assertTrue(new File(dropbox.root(), "Old.backup").exists());
        assertFalse(new File(dropbox.root(), DEVICE_BACKUP).exists());
    }

    @Test
    public void restoreAppliesTheNewestBackup() throws Exception {
        ExportTest.addEntry(home, 2, "Cake day #cake #friends", 2024, 4, 1, 9, 0);
        MoodEntry pictured = addEntryWithPicture("Beach #friends");
        byte[] photo = Files.readAllBytes(file(pictured.getPhotoUri()).toPath());
        int color = data.getMoodColor(0);
        data.storeDropboxTokenKey("token-1");
        BackupActivity backup = listed(backupScreen());
        backup.findViewById(R.id.backup).performClick();
        finish(backup);
        // An older backup whose modification time is well before the others, so it is not the one
        // restored.
        dropboxFile("Older.backup", "old", 2024, 1, 1, 9);
        // The newest: a copy uploaded a second later from a device whose clock is behind, listed
        // before a file changed in 2024.
        Thread.sleep(1000);
        // The one-second pause puts this upload after the device backup on the server; its client
        // time of 0 would make it the oldest by the device clock.
        try (FileInputStream in = new FileInputStream(new File(dropbox.root(), DEVICE_BACKUP))) {
            new DbxClientV2(DbxRequestConfig.newBuilder("test").build(), "token-1").files()
                    .uploadBuilder("/zx.backup").withClientModified(new Date(0)).uploadAndFinish(in);
        }
        dropboxFile("zz.backup", "newer on its clock", 2024, 2, 1, 9);

        // Changes made after the backup, each of which the restore must undo: a new tagged entry,
        // a deleted photo, a renamed mood and a new colour.
        ExportTest.addEntry(home, 9, "Later #rain", 2024, 4, 3, 9, 0);
        file(pictured.getPhotoUri()).delete();
        data.setMoodString(0, "Top");
        data.setMoodColor(0, 0xFF123456);

        backup = listed(backupScreen());
        backup.findViewById(R.id.restore).performClick();
        // The confirmation names the chosen backup, /zx, by its path without the extension.
        assertEquals(home.getString(R.string.backup_restore_confirm, "/zx"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        confirm();
        finish(backup);

        List<String> entries = new ArrayList<>();
        for (MoodEntry entry : data.getAllMoodEntry()) {
            entries.add(entry.getText() + " " + entry.getMoodLevel());
        }
        // Only the two backed-up entries remain, newest first, with their levels, and the later
        // entry is gone.
        assertEquals(Arrays.asList("Beach #friends 3", "Cake day #cake #friends 2"), entries);
        // Tag counts are rebuilt from the restored texts, and the tag found only in the later
        // entry no longer exists.
        assertEquals(2, data.getTag("friends").getCount());
        assertEquals(1, data.getTag("cake").getCount());
        assertNull(data.getTag("rain"));
        assertEquals("Fantastic", data.getMoodString(0));
        assertEquals(color, data.getMoodColor(0));
        MoodEntry restored = data.getAllMoodEntry().get(0);
        // The deleted photo is written back from the archive, and a thumbnail file exists again.
        assertArrayEquals(photo, Files.readAllBytes(file(restored.getPhotoUri()).toPath()));
        assertTrue(file(restored.getThumbUri()).exists());
    }

    @Test
    public void restoreWhoseDownloadFailsShowsThatError() throws Exception {
        dropboxFile("Phone.backup", "backup", 2024, 1, 1, 9);
        data.storeDropboxTokenKey("token-1");
        BackupActivity backup = listed(backupScreen());
        // Download calls fail, so the restore stops with a ServerException in the info text.
        dropbox.failCalls("/2/files/download");

        backup.findViewById(R.id.restore).performClick();
        confirm();
        finish(backup);
        assertTrue(info(backup), info(backup).startsWith("ServerException: "));
    }

    @Test
    public void restoreOfAFileThatIsNoBackupLeavesTheDataAsItWas() throws Exception {
        ExportTest.addEntry(home, 2, "Cake day #cake", 2024, 4, 1, 9, 0);
        dropboxFile("Notes.backup", "just some notes", 2024, 1, 1, 9);
        data.storeDropboxTokenKey("token-1");
        BackupActivity backup = listed(backupScreen());

        backup.findViewById(R.id.restore).performClick();
        confirm();
        finish(backup);
        // A file that is not a backup ends in an IOException whose message is the invalid-format
        // text, shown both as a toast and in the info text.
        String message = "IOException: " + home.getString(R.string.backup_invalid_format);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        assertTrue(info(backup), info(backup).startsWith(message));
        // The entry, its tag count and the mood names are as they were before the restore.
        assertEquals(1, data.getMoodEntryCount());
        assertEquals("Cake day #cake", data.getAllMoodEntry().get(0).getText());
        assertEquals(1, data.getTag("cake").getCount());
        assertEquals("Fantastic", data.getMoodString(0));
    }
}
