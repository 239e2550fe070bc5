/*
 * Backs up the app's data to Dropbox and restores the newest backup from it. Every button click
 * first passes through initAuthentication, which starts the Dropbox OAuth flow when no token or
 * client exists and remembers the clicked view. onResume stores the returned token and runs
 * GetBackupInfoTask, which builds the client, lists the files ending in ".backup" into
 * backupEntries and then replays the remembered click. BackupTask archives the data, uploads it
 * under a temporary name, deletes every listed backup and moves the upload to a per-device name.
 * RestoreTask downloads the newest listed backup to a temp file and passes it to
 * Utils.restoreData. The updating flag blocks new clicks while a task runs, and each task ends by
 * starting GetBackupInfoTask to refresh the info text.
 */
package com.dalvavik.imood.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.dropbox.core.v2.files.UploadUploader;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.dalvavik.imood.R;
import com.dalvavik.imood.data.IMoodDataManager;
import com.dalvavik.imood.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupActivity extends SecureActivity {
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";

    /**
     * Dropbox client shared by all three tasks. It stays null until a GetBackupInfoTask builds it
     * from the stored token, and initAuthentication treats a null client like a missing token.
     */
    DbxClientV2 mDBApi;
    private TextView backupInfo;
    private View progress;

    /**
     * True from a task's onPreExecute until its onPostExecute or onCancelled. While it is set,
     * initAuthentication turns every click away with a toast.
     */
    private boolean updating = false;
    /**
     * View whose click was held back to run the OAuth flow. GetBackupInfoTask calls performClick
     * on it after a listing with no error, then clears it.
     */
    private View clicked;

    /**
     * Backup files in the root folder whose names end in ".backup". GetBackupInfoTask refills this
     * list, BackupTask deletes its entries and replaces them with the new upload, and the restore
     * handler and RestoreTask pick the newest entry from it.
     */
    private List<FileMetadata> backupEntries;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.backup_activity);
        findViewById(R.id.backup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (!initAuthentication(v)) {
                    return;
                }
                // BackupTask deletes every listed backup once its upload succeeds. With two or
                // more entries the user therefore confirms first, and with zero or one entry the
                // task starts directly.
                if (backupEntries.size() > 1) {
                    new AlertDialog.Builder(BackupActivity.this)
                            .setTitle(R.string.backup_alert_title)
                            .setMessage(getString(R.string.backup_multiple))
                            .setPositiveButton(R.string.backup, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new BackupTask(BackupActivity.this).execute();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                } else {
                    new BackupTask(BackupActivity.this).execute();
                }
            }
        });
        findViewById(R.id.restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!initAuthentication(v)) return;
                FileMetadata last = null;
                // Keeps the entry with the latest server time. The comparison is strict, so on a
                // tie the entry listed first wins.
                for (FileMetadata entry : backupEntries) {
                    if(last == null || entry.getServerModified().after(last.getServerModified())) {
                        last = entry;
                    }
                }
                if (last == null) {
                    new AlertDialog.Builder(BackupActivity.this)
                            .setTitle(R.string.restore_alert_title)
                            .setMessage(R.string.backup_no_file)
                            .setNegativeButton(R.string.ok, null)
                            .show();
                } else {
                    // The seven characters removed are ".backup", so "/maker_model.backup" is
                    // shown as "/maker_model".
                    new AlertDialog.Builder(BackupActivity.this)
                            .setTitle(R.string.restore_alert_title)
                            .setMessage(getString(R.string.backup_restore_confirm,
                                    last.getPathLower().substring(0, last.getPathLower().length() - 7)))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    new RestoreTask(BackupActivity.this).execute();
                                }
                            })
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            }
        });
        backupInfo = (TextView) findViewById(R.id.backup_info);
        progress = findViewById(R.id.progress);

        // With a token already stored, the listing starts at once. Otherwise nothing is listed
        // until the user clicks and authenticates.
        if (IMoodDataManager.getInstance(this).getDropboxTokenKey() != null) {
            new GetBackupInfoTask(this, null).execute();
        }
        backupEntries = new ArrayList<>();
    }

    /**
     * Returns true only when no task is running and both a stored token and a client exist.
     * Otherwise it either toasts or starts OAuth, and the caller must stop handling the click.
     */
    private boolean initAuthentication(View v) {
        if (updating) {
            Toast.makeText(this, R.string.backup_wait_toast, Toast.LENGTH_SHORT).show();
            return false;
        }
        // Having a token but no client also starts OAuth. This happens when a click arrives before
        // any listing has built mDBApi.
        if (IMoodDataManager.getInstance(this).getDropboxTokenKey() == null || mDBApi == null) {
            Auth.startOAuth2Authentication(this, APP_KEY);
            // Remembered so that the listing started from onResume after authentication can repeat
            // this click.
            clicked = v;
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The call returns non-null only after the Dropbox OAuth activity has handed back a token.
        // In that case the token is saved, and otherwise the stored token is used.
        String token = Auth.getOAuth2Token();
        if (token != null) {
            try {
                IMoodDataManager.getInstance(this).storeDropboxTokenKey(token);
            } catch (IllegalStateException e) {
                Log.i("iMoodJournal", "Error authenticating", e);
            }
        } else {
            token = IMoodDataManager.getInstance(this).getDropboxTokenKey();
        }
        // The listing runs on every resume that has a token, so the info text is refreshed each
        // time the screen comes back.
        if(token != null) {
            new GetBackupInfoTask(this, null).execute();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        IMoodDataManager.getInstance(this).startFlurrySession();
    }

    @Override
    protected void onStop() {
        super.onStop();
        IMoodDataManager.getInstance(this).endFlurrySession();
    }

    private static String getNewLine() {
        // Falls back to "\n" when the system property is unset.
        return System.getProperty("line.separator", "\n");
    }

    /**
     * Formats the frames like a Java trace, for example "at a.B.run(B.java:12)". "Native Method"
     * replaces the file name, and the ":line" part is dropped when the line number is 0 or less.
     */
    private static String getStackTrace(@NonNull Throwable throwable) {
        StringBuilder msgBuilder = new StringBuilder();

        StackTraceElement[] elements = throwable.getStackTrace();

        // Starts at index 1, so the top frame of the trace is left out.
        for(int index = 1; index < elements.length; index++) {
            String packageClass = elements[index].getClassName();
            msgBuilder.append("at ")
                    .append(packageClass)
                    .append(".")
                    .append(elements[index].getMethodName())
                    .append("(")
                    .append(elements[index].isNativeMethod() ? "Native Method" :
                            elements[index].getFileName())
                    .append(elements[index].getLineNumber() > 0 ? ":" +
                            elements[index].getLineNumber() : "")
                    .append(")");

            // Separators go between lines only, so the text has no trailing newline.
            if (index < elements.length - 1) {
                msgBuilder.append(getNewLine());
            }
        }
        return msgBuilder.toString();
    }

    /**
     * Returns the simple class name plus message as first, for example "IOException: disk full",
     * and the trace as second. When both messages are null, string concatenation writes "null"
     * after the colon.
     */
    private static Pair<String, String> getErrorPair(@NonNull Throwable throwable) {
        String fullException = throwable.getClass().getSimpleName() + ": "
                + (throwable.getLocalizedMessage() != null ? throwable.getLocalizedMessage() : throwable.getMessage());

        String stackTrace = getStackTrace(throwable);

        return new Pair<>(fullException, stackTrace);
    }

    /**
     * Creates the client if needed, saves the account display name, and refills backupEntries from
     * the app folder root. When errorToShow is given, it shows that error instead of the latest
     * backup and does not replay a pending click.
     */
    private static class GetBackupInfoTask extends AsyncTask<Void, Void, Void> {
        /**
         * Weak reference, so a running task does not keep a closed activity alive.
         */
        private WeakReference<BackupActivity> context;
        private String errorMessage;
        private Pair<String, String> errorToShow;

        private GetBackupInfoTask(BackupActivity activity, Pair<String, String> errorToShow) {
            context = new WeakReference<>(activity);
            this.errorToShow = errorToShow;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            context.get().updating = true;
            context.get().progress.setVisibility(View.VISIBLE);
            context.get().backupInfo.setText(null);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Held for the whole listing: the screen may be closed or turned meanwhile, which
            // lets the weak reference be cleared.
            BackupActivity activity = context.get();
            if (activity == null) {
                return null;
            }
            try {
                // The client is built once, on the first listing, from the stored token, and is
                // reused after that.
                if(activity.mDBApi == null) {
                    DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("iMoodJournal").build();
                    String dropboxToken = IMoodDataManager.getInstance(activity).getDropboxTokenKey();
                    if(dropboxToken == null) {
                        // Sets errorMessage and returns early, so onPostExecute toasts it and does
                        // not replay the click.
                        errorMessage = "Token is null unexpectedly.";
                        return null;
                    } else {
                        activity.mDBApi = new DbxClientV2(requestConfig, dropboxToken);
                    }
                }
                // Fetches the account in order to save its display name. A DbxException here also
                // ends the listing before the list is touched.
                FullAccount account = activity.mDBApi.users().getCurrentAccount();

                IMoodDataManager.getInstance(activity).saveDropboxAccountName(account.getName().getDisplayName());

                ListFolderResult result = activity.mDBApi.files().listFolder("");

                // The list is cleared before refilling. A failure during the loop can leave it
                // partly filled, and a failure before the clear leaves the old entries.
                activity.backupEntries.clear();

                for (Metadata metadata : result.getEntries()) {
                    // Folders and deleted entries are skipped; only file metadata is kept.
                    if (!(metadata instanceof FileMetadata)) continue;

                    FileMetadata entry = (FileMetadata) metadata;

                    // BackupTask's temporary ".backup1" upload does not end in ".backup", so a
                    // leftover one is never listed, deleted or restored.
                    if(entry.getName().endsWith(".backup")) {
                        activity.backupEntries.add(entry);
                    }
                }
            } catch (DbxException e) {
                // The localized message is preferred, with getMessage as the fallback.
                // onPostExecute shows it as a toast.
                errorMessage = e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            BackupActivity activity = context.get();
            if (activity == null) {
                return;
            }
            activity.updating = false;
            activity.progress.setVisibility(View.GONE);
            // After a failed backup or restore, the error line and its stack trace are shown
            // instead of the latest backup, and no remembered click is replayed.
            if (errorToShow != null) {
                activity.backupInfo.setText(String.format("%s%s%s", errorToShow.first, getNewLine(), errorToShow.second));
            } else {
                FileMetadata last = null;
                for (FileMetadata entry : activity.backupEntries) {
                    if(last == null || entry.getServerModified().after(last.getServerModified())) {
                        last = entry;
                    }
                }
                if (last != null) {
                    Date timestamp = last.getServerModified();
                    // A missing server time is displayed as the epoch, new Date(0).
                    if(timestamp == null) timestamp = new Date(0);
                    // Shows the date and time of the newest backup and its name without the
                    // seven-character ".backup" suffix.
                    activity.backupInfo.setText(activity.getString(R.string.backup_info,
                            DateFormat.getDateFormat(activity).format(timestamp) + " " + DateFormat.getTimeFormat(activity).format(timestamp),
                            last.getName().substring(0, last.getName().length() - 7)));
                } else {
                    activity.backupInfo.setText(R.string.buckup_not_found);
                }
                if (errorMessage != null) {
                    Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
                } else if (activity.clicked != null) {
                    activity.clicked.performClick();
                    activity.clicked = null;
                }
            }
        }
    }

    /**
     * One mutable instance per task, changed in place and passed to publishProgress again and
     * again. Values are bytes during upload and download, and whatever archiveData reports while
     * archiving.
     */
    private static class BackupProgress {
        long progress;
        long maxProgress;
        boolean cancelable;
        public String message;
    }

    /**
     * Called from the dialog's cancel listener when the user cancels the progress dialog.
     */
    interface ProgressCallback {
        void onCancel();
    }

    /**
     * Wraps a horizontal ProgressDialog that is shown as soon as it is built. For that reason it
     * is created in onPreExecute, on the main thread.
     */
    private static class ProgressHelper {
        private ProgressDialog dialog;

        private ProgressHelper(Context context, final ProgressCallback callback) {
            dialog = new ProgressDialog(context);
            dialog.setIndeterminate(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setTitle(context.getString(R.string.backup_wait));
            dialog.setCancelable(true);
            // Back cancels the dialog, but a touch outside it does not.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callback.onCancel();
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // Labels the bar in kilobytes to match the division by 1024 in progressUpdate.
                // This call exists only from API 11 on, so older devices keep the default label.
                dialog.setProgressNumberFormat("%,d Kb/%,d Kb");
            }
            dialog.show();
        }

        void progressUpdate(BackupProgress... progress) {
            BackupProgress last = progress[0];
            // Only the first published object is read. Bytes are turned into rounded kilobytes,
            // for example 3,145,728 / 1024 = 3072, so that sizes up to about 2 TB fit the int that
            // setProgress takes.
            dialog.setProgress((int) Math.round(last.progress / 1024D));
            dialog.setMax((int) Math.round(last.maxProgress / 1024D));
            // A task turns this off before steps that must not be interrupted, such as clearing
            // the folder or applying a restore.
            dialog.setCancelable(last.cancelable);
            if (last.message != null) {
                // A null message keeps the current title, so updates that only move the bar leave
                // the step name unchanged.
                dialog.setTitle(last.message);
            }
        }

        void dismiss() {
            dialog.dismiss();
        }
    }

    /**
     * Runs one backup: archive, upload under a temporary path, delete every listed backup, then
     * rename. Its result pair is null on success or cancel and holds the error text and trace
     * otherwise.
     */
    private static class BackupTask extends AsyncTask<Void, BackupProgress, Pair<String, String>> implements Utils.CancelListener {
        /**
         * 8L << 20 = 8,388,608 bytes per chunk. chunkedUploadFile sends a smaller archive in one
         * plain upload.
         */
        private static final long CHUNKED_UPLOAD_CHUNK_SIZE = 8L << 20; // 8MiB
        /**
         * Number of passes through the chunked-upload loop, counting retries after RetryException,
         * network errors and offset mismatches.
         */
        private static final int CHUNKED_UPLOAD_MAX_ATTEMPTS = 5;

        /**
         * Assigned only by the single-request upload in chunkedUploadFile, so cancel can abort
         * only that kind of upload.
         */
        private UploadUploader request;

        private WeakReference<BackupActivity> context;

        ProgressHelper progress;
        private BackupTask(BackupActivity activity) {
            context = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            IMoodDataManager.getInstance(context.get()).trackFlurryEvent("Backup beginning");
            context.get().updating = true;
            progress = new ProgressHelper(context.get(), new ProgressCallback() {
                @Override
                public void onCancel() {
                    // cancel(false) does not interrupt the worker thread. The worker notices the
                    // cancel at its isCancelled checks, or through the listener passed to Utils.
                    cancel(false);
                    if (request != null) {
                        // The abort runs on a new thread, not on the main thread that delivers the
                        // dialog's cancel event.
                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                request.abort();
                            }
                        });
                        t.start();
                    }
                }
            });
        }

        @Override
        protected Pair<String, String> doInBackground(Void... params) {
            Pair<String, String> error = null;
            try {
                BackupProgress progress = new BackupProgress();
                progress.cancelable = true;
                // First phase: the bar starts at 0 of 0 under the "generate file" title.
                progress.message = context.get().getString(R.string.generate_file);
                progress.maxProgress = 0;
                progress.progress = 0;
                publishProgress(progress);

                File file;
                try {
                    // Passes this task as the CancelListener and updates the shared progress
                    // object on each callback.
                    file = Utils.archiveData(context.get(), this, new Utils.ProgressListener() {
                        @Override
                        public void onProgress(int current, int total) {
                            progress.progress = current;
                            progress.maxProgress = total;
                            publishProgress(progress);
                        }
                    });
                } catch (IOException e) {
                    Log.w("iMoodJournal", e.getLocalizedMessage(), e);
                    return getErrorPair(e);
                }
                // A cancel during archiving deletes the local archive and returns before anything
                // is uploaded.
                if (isCancelled()) {
                    file.delete();
                    return null;
                }
                long size = file.length();
                progress.message = context.get().getString(R.string.uploading_data);
                // From here progress is counted in bytes of the archive file.
                progress.maxProgress = size;
                publishProgress(progress);
                // Unique temporary name: the device model plus a timestamp down to milliseconds,
                // with extension ".backup1". Locale.US keeps the digits ASCII.
                String path = "/" + Build.MODEL + "_" + new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date(System.currentTimeMillis())) + ".backup1";

                // A failed upload throws, so no listed backup is deleted.
                try {
                    chunkedUploadFile(context.get().mDBApi, file, path, progress);
                } finally {
                    file.delete();
                }
                // A cancel during the upload leaves every listed backup in place.
                if (isCancelled()) {
                    return null;
                }

                // Deleting and renaming cannot be cancelled, so the folder is not left without a
                // backup halfway through.
                progress.cancelable = false;
                progress.message = context.get().getString(R.string.clearing_folder);
                publishProgress(progress);
                try {
                    for(FileMetadata entry : context.get().backupEntries) {
                        // Removes every backup that the last listing found, including backups from
                        // other devices, which the multiple-backup dialog warned about.
                        context.get().mDBApi.files().deleteV2(entry.getPathLower());
                    }
                    context.get().backupEntries.clear();

                    // Fixed per-device name, so the next backup from the same device replaces this
                    // file instead of adding another one.
                    String newName = "/" + Build.MANUFACTURER + "_" + Build.MODEL + ".backup";
                    // After the move, backupEntries holds only the newly moved file.
                    context.get().backupEntries.add((FileMetadata) context.get().mDBApi.files().moveV2(path, newName).getMetadata());

                    IMoodDataManager.getInstance(context.get()).trackFlurryEvent("Backup created", new Pair<>("size", Utils.getSizeString(size)));
                    IMoodDataManager.getInstance(context.get()).trackFlurryEvent("Backup successful ended");
                } catch (DbxException e) {
                    error = getErrorPair(e);
                    Log.w("iMoodJournal", e.getLocalizedMessage(), e);
                }
            } catch (Throwable e) {
                // Catches upload errors from chunkedUploadFile and anything unchecked. An error
                // already set by the inner catch is kept.
                if(error == null) {
                    error = getErrorPair(e);
                    Log.w("iMoodJournal", e.getLocalizedMessage(), e);
                }
            }
            return error;
        }

        @Override
        protected void onProgressUpdate(BackupProgress... progress) {
            super.onProgressUpdate(progress);
            this.progress.progressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            IMoodDataManager.getInstance(context.get()).trackFlurryEvent("Backup canceled");
            context.get().updating = false;
            if(request != null) {
                request.abort();
            }
            progress.dismiss();
            Toast.makeText(context.get(), "Canceled", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Pair<String, String> error) {
            super.onPostExecute(error);
            context.get().updating = false;
            progress.dismiss();
            if (error != null) {
                Toast.makeText(context.get(), error.first, Toast.LENGTH_SHORT).show();
            }
            new GetBackupInfoTask(context.get(), error).execute();
        }

        @Override
        public boolean isCanceled() {
            return super.isCancelled();
        }

        /**
         * Waits out the backoff that a RetryException asked for before the next attempt.
         */
        private static void sleepQuietly(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ex) {
                // just exit
                System.err.println("Error uploading to Dropbox: interrupted during backoff.");
                System.exit(1);
            }
        }

        /**
         * Logs the byte count and moves the dialog bar. For example, 8,388,608 of a
         * 20,971,520-byte file prints 40.00%.
         */
        private void printProgress(BackupProgress progress, long uploaded, long size) {
            System.out.printf("Uploaded %12d / %12d bytes (%5.2f%%)\n", uploaded, size, 100 * (uploaded / (double) size));
            progress.progress = uploaded;
            progress.maxProgress = size;
            publishProgress(progress);
        }

        @SuppressWarnings("Since15")
        private void chunkedUploadFile(DbxClientV2 dbxClient, File localFile, String dropboxPath, BackupProgress progress) throws DbxException, IOException {
            long size = localFile.length();
            // An archive smaller than one chunk goes up in a single upload. The chunked code below
            // relies on at least one full chunk.
            if (size < CHUNKED_UPLOAD_CHUNK_SIZE) {
                try (InputStream in = new FileInputStream(localFile)) {
                    // WriteMode.ADD keeps an existing file instead of overwriting it; the
                    // timestamped path makes a clash unlikely anyway.
                    request = dbxClient.files().uploadBuilder(dropboxPath)
                            .withMode(WriteMode.ADD)
                            .withClientModified(new Date(localFile.lastModified()))
                            .start();
                    request.uploadAndFinish(in);
                } catch (DbxException | IOException ex) {
                    System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                    throw ex;
                }
                return;
            }

            // uploaded is the byte offset confirmed so far and sessionId is the open session. Both
            // survive retries, so an attempt resumes where the last one stopped.
            long uploaded = 0L;
            String sessionId = null;

            // Each pass reopens the file, so a failed stream does not leak into the next try.
            for (int i = 0; i < CHUNKED_UPLOAD_MAX_ATTEMPTS; ++i) {
                if (i > 0) {
                    System.out.printf("Retrying chunked upload (%d / %d attempts)\n", i + 1, CHUNKED_UPLOAD_MAX_ATTEMPTS);
                }

                try (InputStream in = new FileInputStream(localFile)) {
                    // if this is a retry, make sure seek to the correct offset
                    in.skip(uploaded);

                    // (1) Start
                    if (sessionId == null) {
                        // Only the first successful pass starts a session, and it sends exactly
                        // one full chunk.
                        sessionId = dbxClient.files().uploadSessionStart()
                                .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE)
                                .getSessionId();
                        uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                        printProgress(progress, uploaded, size);
                    }

                    // The cursor must carry the offset the server expects, or the server answers
                    // with an incorrect-offset error.
                    UploadSessionCursor cursor = new UploadSessionCursor(sessionId, uploaded);

                    // (2) Append
                    while ((size - uploaded) > CHUNKED_UPLOAD_CHUNK_SIZE) {
                        dbxClient.files().uploadSessionAppendV2(cursor)
                                .uploadAndFinish(in, CHUNKED_UPLOAD_CHUNK_SIZE);
                        uploaded += CHUNKED_UPLOAD_CHUNK_SIZE;
                        printProgress(progress, uploaded, size);
                        cursor = new UploadSessionCursor(sessionId, uploaded);
                    }

                    // (3) Finish
                    long remaining = size - uploaded;

                    CommitInfo commitInfo = CommitInfo.newBuilder(dropboxPath)
                            .withMode(WriteMode.ADD)
                            .withClientModified(new Date(localFile.lastModified()))
                            .build();
                    // Finish sends the last 1 to 8 MiB and commits the file at dropboxPath.
                    FileMetadata metadata = dbxClient.files().uploadSessionFinish(cursor, commitInfo)
                            .uploadAndFinish(in, remaining);

                    System.out.println(metadata.toStringMultiline());
                    return;

                } catch (RetryException ex) {
                    // RetryExceptions are safe to retry, though they may have a backoff time.
                    sleepQuietly(ex.getBackoffMillis());
                    // A retry uses up one attempt; uploaded is not changed, so the next pass
                    // resumes at the same offset.
                    continue;

                } catch (NetworkIOException ex) {
                    // network issue with Dropbox (maybe a timeout?) try again
                    continue;

                } catch (UploadSessionLookupErrorException ex) {
                    if (ex.errorValue.isIncorrectOffset()) {
                        // server offset into the stream doesn't match our offset (uploaded). Seek to
                        // the expected offset according to the server and try again.
                        uploaded = ex.errorValue
                                .getIncorrectOffsetValue()
                                .getCorrectOffset();
                        continue;
                    } else {
                        // Some other error occurred, give up.
                        System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                        throw ex;
                    }

                } catch (UploadSessionFinishErrorException ex) {
                    if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                        // server offset into the stream doesn't match our offset (uploaded). Seek to
                        // the expected offset according to the server and try again.
                        uploaded = ex.errorValue
                                .getLookupFailedValue()
                                .getIncorrectOffsetValue()
                                .getCorrectOffset();
                        continue;
                    } else {
                        // some other error occurred, give up.
                        System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                        throw ex;
                    }

                } catch (DbxException ex) {
                    System.err.println("Error uploading to Dropbox: " + ex.getMessage());
                    throw ex;

                } catch (IOException ex) {
                    System.err.println("Error reading from file \"" + localFile + "\": " + ex.getMessage());
                    throw ex;
                }
            }
            // Reached when every attempt ended in a retryable error.
            throw new IOException("Error uploading to Dropbox: no attempt left");
        }
    }

    /**
     * Downloads the newest listed backup to a temp file and hands it to Utils.restoreData. Its
     * result pair is null on success, cancel or an empty list.
     */
    private static class RestoreTask extends AsyncTask<Void, BackupProgress, Pair<String, String>> implements Utils.CancelListener {
        private WeakReference<BackupActivity> context;
        ProgressHelper progress;

        private RestoreTask(BackupActivity activity) {
            context = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            IMoodDataManager.getInstance(context.get()).trackFlurryEvent("backup restore beginning");
            context.get().updating = true;
            progress = new ProgressHelper(context.get(), new ProgressCallback() {
                @Override
                public void onCancel() {
                    // No request is aborted here. Cancel takes effect through the CancelListener
                    // passed to copyStreams and the isCancelled check before restoring.
                    cancel(false);
                }
            });
        }

        @Override
        protected Pair<String, String> doInBackground(Void... params) {
            Pair<String, String> error = null;
            try {

                FileMetadata last = null;
                // Chooses the newest entry the same way the restore button handler did, so both
                // agree on the file.
                for (FileMetadata entry : context.get().backupEntries) {
                    if(last == null || entry.getServerModified().after(last.getServerModified())) {
                        last = entry;
                    }
                }
                if (last == null) {
                    return null;
                }
                BackupProgress progress = new BackupProgress();
                progress.cancelable = true;
                progress.message = context.get().getString(R.string.download_file);
                // The bar's maximum is the size reported by the listing. Callbacks from
                // copyStreams move only the current value.
                progress.maxProgress = last.getSize();
                progress.progress = 0;
                publishProgress(progress);
                long size = last.getSize();
                File file;
                try {
                    File dirPath = IMoodDataManager.getInstance(context.get()).getTempDirPath();
                    String timestampPrefix = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date(System.currentTimeMillis()));
                    // The timestamp is the prefix and ".backup" the suffix. createTempFile puts a
                    // random part between them, so names never collide.
                    file = File.createTempFile(timestampPrefix, ".backup", dirPath);
                } catch (IOException e) {
                    Log.e("iMoodJournal", e.getLocalizedMessage(), e);
                    return getErrorPair(e);
                }

                try (OutputStream outputStream = new FileOutputStream(file)) {
                    InputStream inputStream = null;
                    try {
                        // Streams the file from its lowercased path. A DbxException from this call
                        // is caught below as a download error.
                        inputStream = context.get().mDBApi.files().download(last.getPathLower()).getInputStream();
                        Utils.copyStreams(inputStream, outputStream, this, new Utils.ProgressListener() {
                            @Override
                            public void onProgress(int current, int total) {
                                progress.progress = current;
                                publishProgress(progress);
                            }
                        });
                    } finally {
                        outputStream.close();
                        if(inputStream != null) {
                            inputStream.close();
                        }
                    }
                } catch (IOException e) {
                    error = getErrorPair(e);
                    Log.w("iMoodJournal", e.getLocalizedMessage(), e);
                } catch (DbxException e) {
                    error = getErrorPair(e);
                    Log.w("iMoodJournal", e.getLocalizedMessage(), e);
                }
                // Restoring is skipped once the download failed or the task has been cancelled. If
                // restoreData fails, the returned error reaches onPostExecute, which shows it.
                if(error == null && !isCancelled()) {
                    progress.cancelable = false;
                    progress.message = context.get().getString(R.string.updating_data);
                    publishProgress(progress);
                    try {
                        Utils.restoreData(context.get(), file);
                        IMoodDataManager.getInstance(context.get()).trackFlurryEvent("Backup downloaded", new Pair<>("size", Utils.getSizeString(size)));
                        IMoodDataManager.getInstance(context.get()).trackFlurryEvent("Backup restore successful ended");
                    } catch (IOException e) {
                        error = getErrorPair(e);
                        Log.w("iMoodJournal", e.getLocalizedMessage(), e);
                    }
                }
                // The temp file is removed whether or not the download or restore worked, unless
                // an exception jumps to the outer catch first.
                file.delete();
            } catch (Exception e) {
                // Keeps an error already set by the inner catches. Otherwise it records this
                // unexpected one.
                if(error == null) {
                    error = getErrorPair(e);
                    Log.w("iMoodJournal", e.getLocalizedMessage(), e);
                }
            }
            return error;
        }

        @Override
        protected void onProgressUpdate(BackupProgress... progress) {
            super.onProgressUpdate(progress);
            this.progress.progressUpdate(progress);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            IMoodDataManager.getInstance(context.get()).trackFlurryEvent("Backup restore canceled");
            context.get().updating = false;
            progress.dismiss();
            Toast.makeText(context.get(), "Canceled", Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(Pair<String, String> error) {
            super.onPostExecute(error);
            context.get().updating = false;
            progress.dismiss();
            if (error != null) {
                Toast.makeText(context.get(), error.first, Toast.LENGTH_SHORT).show();
            }
            new GetBackupInfoTask(context.get(), error).execute();
        }

        @Override
        public boolean isCanceled() {
            return super.isCancelled();
        }
    }

    private static class ProgressFileInputStream extends FileInputStream {
        private final Utils.ProgressListener _progressListener;
        private final int _totalLength;
        private int _totalRead;

        ProgressFileInputStream(@NonNull File file, int totalLength, Utils.ProgressListener progressListener) throws FileNotFoundException {
            super(file);
            _progressListener = progressListener;
            _totalLength = totalLength;
        }

        @Override
        public int read(@NonNull byte[] bytes) throws IOException {
            int read = super.read(bytes);
            _totalRead += read;
            _progressListener.onProgress(_totalRead, _totalLength);
            return read;
        }
    }
}
