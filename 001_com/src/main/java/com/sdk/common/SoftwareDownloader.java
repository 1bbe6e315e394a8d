/*
 * Downloads one software update archive at a time into the app's "conffiles" directory and then
 * verifies it. start checks its inputs and the path, then either begins a fresh download or, if
 * the file already exists, chooses to resume, restart or do nothing. That choice compares the
 * remembered name, hash and size with the new request. Each download runs in an AsyncTask that
 * calls StreamingService. On success it checks the size and SHA-256 hash and unzips the archive,
 * expecting a non-empty aria.apk; callers read the outcome through getStatus.
 */
package com.sdk.common;

import android.content.Context;
import android.os.AsyncTask;

import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.messages.aria.commands.UpdateSWCommand;
import com.sdk.common.services.StreamingService;
import com.sdk.common.utils.FileChecker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class SoftwareDownloader {

    private final String TAG = getClass().getCanonicalName();

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly constructed instance.
     */
    private static volatile SoftwareDownloader instance;

    public static final String updateSWFileName = "aria.apk";

    private static final Object downloaderMutex = new Object();

    /**
     * Outcome of the latest request, returned by getStatus; it stays null until some path assigns
     * it, and the early returns in start leave it unchanged.
     */
    private UpdateSWCommand.UpdateSWError status;

    /**
     * Name, hash and size of the request being downloaded or last downloaded; isNewFile compares
     * against them, and continueDownload treats a null name or hash or a zero size as nothing
     * remembered.
     */
    private String file;

    private String hash;

    private long size;

    private Downloader downloader;

    /**
     * The current state of downloader. By default the downloader does nothing.
     */
    private DownloaderState downloaderState = DownloaderState.DO_NOTHING;

    /**
     * Result of checkSize, where n1 is the file's actual length and n2 the expected size.
     */
    private enum Size {
        EQUALS, //размеры равны
        LESS, //n1 < n2
        MORE //n1 > n2
    }

    public static SoftwareDownloader getInstance() {
        if (instance == null) {
            synchronized (downloaderMutex) {
                if (instance == null)
                    instance = new SoftwareDownloader();
            }
        }
        return instance;
    }

    /**
     * Returns silently on a null name or hash, a negative size, or a name that resolves outside
     * conffiles.
     */
    public void start(Context context, final String file, final String hash, final long size) {
        Logger.instance().d(TAG, "START");
        if (file == null || hash == null || size < 0) return;
        if (!isInsideConfFiles(context, file)) return;
        Logger.instance().d(TAG, "START file=" + file + " HASH=" + hash + " SIZW=" + size);

        File swArchive = FilesUtils.getFile(context, "conffiles", file);
        if (swArchive == null) {
            // While a task is running a second fresh download is not started; the status only
            // reports that one is in progress.
            if (downloaderState != DownloaderState.IN_PROGRESS)
                startDownload(context, file, hash, size, 0);
            else status = UpdateSWCommand.UpdateSWError.DOWNLOAD_IN_PROGRESS;
            //скачали не полностью
        } else {
            continueDownload(context, swArchive, hash, size);
        }
    }

    /**
     * Cancels any running task before overwriting the remembered request. An offset of 0 deletes
     * leftovers, so the transfer starts from an empty file.
     */
    private void startDownload(Context context, String file, String hash, long size, long downloadedBytes) {
        Logger.instance().d(TAG, "START DOWNLOAD " + downloadedBytes);
        stopDownloader();
        this.file = file;
        this.hash = hash;
        this.size = size;
        status = UpdateSWCommand.UpdateSWError.DOWNLOAD_IN_QUEUE;
        if (downloadedBytes == 0)
            FilesUtils.deleteFile(context, "conffiles", file);
        startDownloader(context, downloadedBytes);
    }

    private void continueDownload(Context context, File swArchive, String hash, long size) {
        Logger.instance().d(TAG, "CONTINUE DOWNLOAD");

        if (downloaderState == DownloaderState.IN_PROGRESS) {
            // A different name, hash or size during a running download cancels it, deletes the
            // partial file and restarts from byte 0, reporting ERROR_DOWNLOAD_RESTARTED.
            if (isNewFile(swArchive, hash, size)) {//пришла новая доп-я соманда
                Logger.instance().d(TAG, "NEW FILE WHILE CURRENT DOWNLOADING");
                stopDownloader();//стоп
                FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
                this.file = swArchive.getName();
                this.hash = hash;
                this.size = size;
                status = UpdateSWCommand.UpdateSWError.ERROR_DOWNLOAD_RESTARTED;
                startDownloader(context, 0);
            } else {
                Logger.instance().d(TAG, "IN PROGRESS");
                status = UpdateSWCommand.UpdateSWError.DOWNLOAD_IN_PROGRESS;
            }
        } else {
            // With nothing remembered, the existing file is treated as a partial download of this
            // request. For example, a 4096-byte file resumes with downloadedBytes = 4096.
            if (this.file == null || this.hash == null || this.size == 0) {
                startDownload(context, swArchive.getName(), hash, size, swArchive.length());
            } else if (isNewFile(swArchive, hash, size)) {
                startDownload(context, swArchive.getName(), hash, size, 0);
            } else {
                // Same request and no running task: nothing starts and the status keeps its
                // previous value.
                Logger.instance().d(TAG, "DO NOTHING");
            }
        }
    }

    /**
     * Both paths are canonicalized, so a name like "../x" resolves outside base and is rejected.
     * Requiring base plus a separator also rejects a sibling such as "conffiles2" and a name
     * resolving to base itself. An IOException counts as outside.
     */
    private boolean isInsideConfFiles(Context context, String name) {
        try {
            File base = new File(context.getFilesDir(), "conffiles").getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A mismatch in any one of the three fields is enough to count as a new file.
     */
    private boolean isNewFile(File swArchive, String hash, long size) {
        return !file.equals(swArchive.getName()) ||
                !this.hash.equals(hash) || this.size != size;
    }

    /**
     * Runs only from onPostExecute after a download that reported success and was not cancelled.
     */
    private void checkDownloaded(Context context) {
        Logger.instance().d(TAG, "CHECK DOWNLOAD");
        File swArchive = FilesUtils.getFile(context, "conffiles", file);
        if (swArchive == null) {
            status = UpdateSWCommand.UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
            FilesUtils.deleteFile(context, "conffiles", file);
            return;
        }
        Logger.instance().d(TAG, "CHECK SIZE");
        // Only an exact length match goes on to hashing. MORE falls through into LESS, so either
        // mismatch marks the file incorrect and deletes it.
        switch (checkSize(swArchive, size)) {
            case EQUALS:
                Logger.instance().d(TAG, "CHECK HASH");
                checkHash(context, swArchive);
                break;
            case MORE:
                Logger.instance().d(TAG, "INVALID FILE");
                status = UpdateSWCommand.UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
            case LESS:
                Logger.instance().d(TAG, "INVALID FILE");
                status = UpdateSWCommand.UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
                break;
            default:
                break;
        }
    }

    /**
     * Runs in three stages: hash match, successful unzip into conffiles, then a non-empty
     * aria.apk; a failure at any stage deletes the archive and sets an error status.
     */
    private void checkHash(Context context, File swArchive) {
        if (checkHash(context, swArchive, hash)) {//все свопадает
            if (FilesUtils.unzip(context, swArchive, "conffiles")) {
                File apkFile = FilesUtils.getFile(context, "conffiles", updateSWFileName);
                if (apkFile == null || !apkFile.exists() || apkFile.length() <= 0) {//внутри не апк
                    Logger.instance().d(TAG, "INVALID FILE");
                    status = UpdateSWCommand.UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
                    FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
                    return;
                }
                Logger.instance().d(TAG, "SUCCESS");
                status = UpdateSWCommand.UpdateSWError.SUCCESS;
            } else {//не удалось распаковать
                Logger.instance().d(TAG, "INVALID FILE");
                status = UpdateSWCommand.UpdateSWError.ERROR_DOWNLOADED_INCORRECT_FILE;
                FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
            }
        } else {//хэш не совпадает
            Logger.instance().d(TAG, "INVALID FILE");
            status = UpdateSWCommand.UpdateSWError.ERROR_DOWNLOADED_INCORRECT_HASH;
            FilesUtils.deleteFile(context, "conffiles", swArchive.getName());
        }
    }

    private void brokenApk(File apkFile) {
        try (FileWriter fileWriter = new FileWriter(apkFile, false)) {
            fileWriter.write(new String(new byte[5]));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Start the downloader procedure.
     *
     * @param context
     * @param downloadedBytes An amount of downloaded bytes.
     */
    private void startDownloader(Context context, long downloadedBytes) {
        // A new task is created each time because an AsyncTask instance can be executed only once.
        downloader = new Downloader(context);
        downloader.execute(downloadedBytes);
    }

    /**
     * Stop the downloader procedure.
     */
    private void stopDownloader() {
        // Only a RUNNING task is cancelled; cancel(true) also interrupts its worker thread.
        if (downloader != null && downloader.getStatus() == AsyncTask.Status.RUNNING)
            downloader.cancel(true);
    }

    private boolean checkHash(Context context, File swArchive, String hash) {
        // A null digest is treated the same as a mismatch.
        byte[] calcHashBytes = FileChecker.calcFileHash(context, swArchive.getName(), "SHA-256");
        if (calcHashBytes == null) {
            return false;
        }
        String calculatedHash = ByteUtils.bytesToHexString(calcHashBytes);
        // Compares case-insensitively, so an uppercase or lowercase expected hex hash both match.
        return calculatedHash.toLowerCase().equals(hash.toLowerCase());
    }

    public UpdateSWCommand.UpdateSWError getStatus() {
        return status;
    }

    private Size checkSize(File swArchive, long size) {
        long currentSize = swArchive.length();
        if (currentSize < size) return Size.LESS;
        else if (currentSize == size) return Size.EQUALS;
        else return Size.MORE;
    }

    public enum DownloaderState {
        IN_PROGRESS,
        DO_NOTHING
    }


    private class Downloader extends AsyncTask<Long, Void, Boolean> {

        /**
         * Held weakly so a queued or running task does not keep the context alive.
         */
        WeakReference<Context> contextRef;

        public Downloader(Context context) {
            contextRef = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work, which then sets IN_PROGRESS
            // itself.
            downloaderState = DownloaderState.DO_NOTHING;
        }

        @Override
        protected Boolean doInBackground(Long... downloadedBytes) {
            downloaderState = DownloaderState.IN_PROGRESS;
            Logger.instance().d(TAG, "BEGIN DOWNLOAD PROCESS");

            String filesDir = contextRef.get().getFilesDir().getAbsolutePath();
            File confFilesDir = new File(filesDir, "conffiles");


            // The lambda lets the service poll isCancelled, so stopDownloader can end a transfer
            // midway; the same name is used as the remote and the local file name.
            return StreamingService.INSTANCE.downloadSoftwareSync(file,
                    confFilesDir.getAbsolutePath(), file, downloadedBytes[0], () -> isCancelled());

        }

        @Override
        protected void onPostExecute(final Boolean downloaded) {

            // A cancelled or failed download only resets the state; the status keeps whatever was
            // set when the download began.
            if (isCancelled()) {
                Logger.instance().d(TAG, "DOWNLOAD CANCELLED");
                downloaderState = DownloaderState.DO_NOTHING;
                return;
            }

            //если скачать не удалось
            if (!downloaded) {
                Logger.instance().d(TAG, "DOWNLOAD ERROR");
                downloaderState = DownloaderState.DO_NOTHING;
                return;
            }

            // Verification runs on the UI thread, and the state is reset only after it finishes.
            checkDownloaded(contextRef.get());
            downloaderState = DownloaderState.DO_NOTHING;

        }
    }

}
