package com.sdk.common.messages.aria.details;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import java.util.ArrayList;
import java.util.List;

/**
 * Configuration files the terminal must hold, each with its expected SHA-1 hex hash.
 */
public class CheckFilesCommandDetails extends BaseCommandDetails {
    @Expose
    @SerializedName("FILES")
    private List<File> files;

    public CheckFilesCommandDetails() { }

    /**
     * Argument must not be null. Lists and maps are copied, so the copy can be edited alone.
     */
    public CheckFilesCommandDetails(CheckFilesCommandDetails details) {
        super(details);
        if (details.files != null) {
            this.files = new ArrayList<>();
            for (File o : details.files) this.files.add(new File(o));
        }
    }

    @Override
    public CheckFilesCommandDetails copy() {
        return new CheckFilesCommandDetails(this);
    }

    public List<File> getFiles() {
        return files;
    }

    public static class File {
        @Expose
        @SerializedName("FILE_NAME")
        private String fileName;
        @Expose
        @SerializedName("FILE_HASH")
        private String fileHash;

        public File() { }

        public File(File other) {
            this.fileName = other.fileName;
            this.fileHash = other.fileHash;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileHash() {
            return fileHash;
        }
    }
}
