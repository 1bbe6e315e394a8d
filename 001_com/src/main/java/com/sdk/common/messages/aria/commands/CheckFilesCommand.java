/*
 * Verifies configuration files in the app's conffiles directory against SHA-1 hashes from the
 * command details and replaces any file that differs with a fresh download. For each listed file,
 * execute rejects names that resolve outside conffiles and compares the stored hash. On a mismatch
 * it downloads the file as name.new through StreamingService, checks that copy, then swaps it in.
 * The checker field collects the names that pass the path check, and its list is saved after the
 * loop. Native resources, the translator and the resource caches are reloaded only after an
 * error-free run; the result code is "1" on any error and "0" otherwise.
 */
package com.sdk.common.messages.aria.commands;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.AbstractLogic;
import com.sdk.common.TLVParser;
import com.sdk.common.Translator;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.details.CheckFilesCommandDetails;
import com.sdk.common.messages.terminal.CheckFilesMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.StreamingService;
import com.sdk.common.ui.ResourceManager;
import com.sdk.common.ui.resources.ApkResourcesWrapper;
import com.sdk.common.utils.FileChecker;

import java.io.File;
import java.io.IOException;
import java.util.List;

@SuppressWarnings("unused")
public class CheckFilesCommand extends Command<CheckFilesCommandDetails> {

    /**
     * Recreated at the start of each execute; checkFile(Context, File) adds names to its list, so
     * execute must set it before that overload runs.
     */
    private FileChecker checker;

    static {
        System.loadLibrary("ReadCard");
    }

    public CheckFilesCommand(CheckFilesCommand c) { super(c); }

    @Override
    public Message execute(Context applicationContext) {
        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), true);
        boolean hasError = false;
        checker = new FileChecker();



        CheckFilesMessage checkFilesMessage = new CheckFilesMessage();

        checkFilesMessage.setCommandId(details.getCommandId());
        checkFilesMessage.setTerminalSN(AbstractTerminal.getInstance().getSN());

        List<CheckFilesCommandDetails.File> files = ((CheckFilesCommandDetails)details).getFiles();

        // Clears the running state before the early return, because the usual reset at the end of
        // execute is skipped.
        if (files == null) {
            checkFilesMessage.setErrorCode("1");
            AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);
            return checkFilesMessage;
        }

        for (CheckFilesCommandDetails.File file : files) {
            String fileToCheck = file.getFileName();
            String filesDir = applicationContext.getFilesDir().getAbsolutePath();
            File confFilesDir = new File(filesDir, "conffiles");

            // Both the name and its .new variant must resolve inside conffiles, since both are
            // written or deleted there; a rejected entry is skipped without a download and is not
            // added to the file list.
            if (!isInsideDir(confFilesDir, fileToCheck) || !isInsideDir(confFilesDir, fileToCheck + ".new")) {
                Logger.instance().e(TAG, String.format("Invalid file name %s", fileToCheck));
                hasError = true;
                continue;
            }

            if (!checkFile(applicationContext, file)) {
                String newFileName = fileToCheck + ".new";
                // Removes any leftover .new file from an earlier run before downloading into the
                // same name.
                FilesUtils.deleteFile(applicationContext, "conffiles", newFileName);
                boolean downloadFileResult = StreamingService.INSTANCE.downloadFileSync(fileToCheck, AbstractTerminal.getInstance().getSN(), confFilesDir.getAbsolutePath(), newFileName);
                if (downloadFileResult) {
                    // Uses the three-argument overload so the .new name is not added to the file
                    // list; on a hash mismatch the .new file stays and the old file is left in
                    // place.
                    boolean isFileCorrect = checkFile(applicationContext, newFileName, file.getFileHash());
                    if (isFileCorrect) {
                        FilesUtils.deleteFile(applicationContext, "conffiles", fileToCheck);
                        FilesUtils.renameFile(applicationContext, "conffiles", newFileName, fileToCheck);
                    } else {
                        Logger.instance().d(TAG, "INCORRECT HASH");
                        hasError = true;
                    }
                } else {
                    Logger.instance().e(TAG, String.format("Failed to download %s", fileToCheck));
                    hasError = true;
                }
            }

            // MAIN.TLV is copied to preferences whenever it is listed and passes the path check,
            // even if its download or hash check failed.
            if (fileToCheck.equals("MAIN.TLV")) {
                TLVParser.saveMainTlvToPreferences(applicationContext);
            }
        }

        if (!checker.getFileList().save(applicationContext)) hasError = true;

        checkFilesMessage.setErrorCode(hasError ? "1" : "0");
        if (!hasError) {
            this.ReloadResources(applicationContext);
            Translator.getInstance().load(applicationContext);
            ResourceManager.getInstance().clear();
            ApkResourcesWrapper.getInstance(applicationContext).clear();
        }

        AbstractLogic.getInstance().setCurrentCommandState(getCommand(), false);

        return checkFilesMessage;
    }

    @Override
    public Command copy() {
        return new CheckFilesCommand(this);
    }

    @Override
    public long getDefaultTimeout() {
        return 90000; // 1.5min
    }

    /**
     * Compares canonical paths so that segments such as .. are resolved first. The separator
     * suffix keeps a sibling like conffiles2 from passing and also rejects the directory itself.
     * An IOException counts as outside.
     */
    private static boolean isInsideDir(File baseDir, String fileName) {
        try {
            String base = baseDir.getCanonicalPath();
            String target = new File(baseDir, fileName).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private boolean checkFile(Context ctx, CheckFilesCommandDetails.File f) {
        String fileToCheck = f.getFileName();
        checker.getFileList().addString(fileToCheck);
        return checkFile(ctx, fileToCheck, f.getFileHash());
    }

    /**
     * The file is hashed with SHA-1 and its hex string is compared exactly, so the expected hash
     * must use the same letter case that ByteUtils.bytesToHexString produces.
     */
    private boolean checkFile(Context ctx, String fileName, String expectedFileHash) {
        byte[] fileHashBytesRaw = FileChecker.calcFileHash(ctx, fileName, "SHA-1");
        String fileHashBytes  = "";
        if (fileHashBytesRaw != null) {
            fileHashBytes = ByteUtils.bytesToHexString(fileHashBytesRaw);
        }
        return fileHashBytes.equals(expectedFileHash);
    }

    private native void ReloadResources(Context ctx);
}
