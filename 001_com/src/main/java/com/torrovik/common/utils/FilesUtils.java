/*
 * Works with files under the app's private files directory, each addressed by a subdirectory name
 * and a file name, and also reads, copies, moves and unzips files. getFile is the shared lookup
 * for the reader, delete, size and both readBytesFromFile methods, so a null name or a missing
 * file ends there as null, false or 0. Most methods log an IOException through Logger and return
 * null or false, but moveFile and copy throw it. The Files.Name overloads only forward fileName().
 */
package com.torrovik.common.utils;

import android.content.Context;
import android.util.Log;

import com.torrovik.common.Files;
import com.torrovik.utils.logger.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FilesUtils {
    private static final String TAG = FilesUtils.class.getCanonicalName();
    /**
     * Subdirectory that confFileSize and both readBytesFromFile methods read from; getConffilesDir
     * builds the same path.
     */
    public static final String confFilesDir = "conffiles";
    public static final String rklFilesDir = "rkl";

    /**
     * Gives "SimpleClass:method" for the stack frame at index depth, so a frame in com.x.Foo.run
     * gives "Foo:run". depth must not be negative, and a depth past the end of the trace gives "".
     */
    public static String getMethodName(int depth) {
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // return an empty string if the depth goes beyond the size of the array
        if (depth < ste.length) {
            String[] parts =  ste[depth].getClassName().split("\\.");
            if(parts.length > 0) {
                return parts[parts.length - 1] + ":" + ste[depth].getMethodName();
            } else {
                return ste[depth].getMethodName();
            }
        } else {
            return "";
        }
    }

    /**
     * Resolves dirName/fileName under getFilesDir() without creating anything. It returns null for
     * a null name or a path that does not exist, and returns a directory if one is found there.
     */
    public static File getFile(Context context, String dirName, String fileName){
        if (dirName == null || fileName == null){
            return null;
        }

        File dir = new File(context.getFilesDir(), dirName);

        File file = new File(dir, fileName);

        final boolean exists = file.exists();
        if (!exists) {
            return null;
        }

        return file;
    }

    public static File getFile(Context context, String dirName, Files.Name fileName){
        return  getFile(context, dirName, fileName.fileName());
    }

    /**
     * FileReader uses the platform default charset. The caller must close the reader and gets null
     * if the file is missing or cannot be opened.
     */
    public static FileReader getFileReader(Context context, String dirName, String fileName){
        File file = getFile(context, dirName, fileName);
        if (file == null || !file.exists()) {
            return null;
        }

        FileReader reader = null;
        try {
            reader = new FileReader(file);
        } catch (IOException ex) {
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
            return null;
        }

        return reader;
    }

    public static FileReader getFileReader(Context context, String dirName, Files.Name fileName){
        return getFileReader(context, dirName, fileName.fileName());
    }

    /**
     * Creates what is missing, but mkdir makes only the last directory level. If the parent is
     * absent, createNewFile then throws and null is returned. A false appendFlag truncates an
     * existing file, and the caller must close the writer.
     */
    public static FileWriter getFileWriter(Context context, String dirName, String fileName, boolean appendFlag) {
        if (dirName == null || fileName == null){
            return null;
        }

        File dir = new File(context.getFilesDir(), dirName);
        if (!dir.exists())
            dir.mkdir();
        File file = new File(dir, fileName);
        final boolean exists = file.exists();
        if (!exists) {
            try {
                // createNewFile returns false if the file appeared after the exists check, and
                // that also gives null.
                if (!file.createNewFile()) {
                    return null;
                }
            } catch (IOException ex) {
                Logger.instance().e(TAG, Log.getStackTraceString(ex));
                return null;
            }
        }
        FileWriter writer = null;
        try {
            writer = new FileWriter(file, appendFlag);
        } catch (IOException ex) {
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
            return null;
        }
        return writer;
    }

    public static FileWriter getFileWriter(Context context, String dirName, Files.Name fileName, boolean appendFlag){
        return getFileWriter(context, dirName, fileName.fileName(), appendFlag);
    }

    public static boolean deleteFile(Context context, String dirName, Files.Name fileName){
        return deleteFile(context, dirName, fileName.fileName());
    }

    /**
     * Deletes a regular file outright. For a directory it deletes only the direct children and
     * keeps the directory, returning true. A child that cannot be deleted, such as a non-empty
     * subdirectory, stops with false, and the children removed before it stay removed.
     */
    public static boolean deleteFile(Context context, String dirName, String fileName){
        File file = getFile(context, dirName, fileName);
        if (file == null) {
            return false;
        }

        if (file.exists()) {
            if (file.isDirectory()) {
                String[] children = file.list();
                if (children == null) {
                    return false;
                }
                for (String child : children) {
                    boolean isDelete = new File(file, child).delete();
                    if (!isDelete) {
                        return false;
                    }
                }
                return true;
            }
            return file.delete();
        }

        return false;
    }

    /**
     * Both names are resolved in the same directory; a missing source gives false.
     */
    public static boolean renameFile(Context context, String dirName, String fromFileName, String toFileName){
        if (dirName == null || fromFileName == null || toFileName == null){
            return false;
        }
        File dir = new File(context.getFilesDir(), dirName);
        File fileToRename = new File(dir, fromFileName);
        if (fileToRename.exists()) {
            return fileToRename.renameTo(new File(dir, toFileName));
        }
        return false;
    }

    /**
     * Extracts every entry of archive into getFilesDir()/dirName. It returns false only for a null
     * dirName or an IOException, and files already written stay in place. Skipped entries still
     * give true.
     */
    public static boolean unzip(Context context, File archive, String dirName){
        String filename;

        if (dirName == null){
            return false;
        }

        File outDir = new File(context.getFilesDir(), dirName);
        if (!outDir.exists()){
            outDir.mkdirs();
        }

        try(InputStream inputStream = new FileInputStream(archive);
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(inputStream))){
            ZipEntry zipEntry;
            int count;
            // The trailing separator makes the prefix test exact. With outDir /files/rkl, an entry
            // resolving to /files/rkl2/x fails the "/files/rkl/" test, and "../x" resolves to
            // /files/x and is skipped.
            String outDirPath = outDir.getCanonicalPath() + File.separator;

            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                filename = zipEntry.getName();

                // skip entries that would land outside the target directory
                if (!new File(outDir, filename).getCanonicalPath().startsWith(outDirPath)) {
                    continue;
                }

                if (zipEntry.isDirectory()) {
                    File unzippedDir = new File(outDir, filename);
                    unzippedDir.mkdirs();
                }

                else {
                    // Parent directories are not created for a file entry. If its directory entry
                    // did not come earlier in the archive, opening fails and the whole extraction
                    // returns false; an existing file is overwritten.
                    try(FileOutputStream fileOutputStream = new FileOutputStream(new File(outDir, filename))) {
                        // reading and writing
                        final int BUFFER_SIZE = 1024;
                        byte[] buffer = new byte[BUFFER_SIZE];

                        // read returns -1 at the end of the current entry, so this loop copies
                        // exactly one entry.
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    }
                    zipInputStream.closeEntry();
                }
            }
        } catch (IOException ex) {
            Logger.instance().e(TAG, Log.getStackTraceString(ex));
            return false;
        }
        return true;
    }

    /**
     * Returns 0 both for a missing file and for an empty one.
     */
    public static long confFileSize(Context context, String fileName) {
        File file = getFile(context, confFilesDir, fileName);
        if (file == null) {
            return 0;
        }

        return file.length();
    }

    /**
     * The buffer is sized to the whole file, but only one read of at most maxLength bytes is made.
     * For a 10-byte file and maxLength 4, data has length 10 with 4 bytes filled and readLength 4.
     * readLength is the requested count, not what read returned. A negative maxLength makes read
     * throw, which gives null.
     */
    public static ReadFileBytesResult readBytesFromFile(Context context, String fileName, long maxLength) {
        File file = getFile(context, confFilesDir, fileName);
        if (file == null) {
            return null;
        }

        byte[] fileBytes = new byte[(int) file.length()];

        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            fileInputStream.read(fileBytes, 0, (int) Math.min(maxLength, fileBytes.length));
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
            return null;
        }

        ReadFileBytesResult readFileBytesResult = new ReadFileBytesResult();
        readFileBytesResult.setData(fileBytes);

        long readLength = (maxLength < fileBytes.length ? maxLength : fileBytes.length);
        readFileBytesResult.setReadLength(readLength);

        return readFileBytesResult;
    }

    /**
     * Reads 4096-byte chunks while available() reports bytes left. An empty file gives an empty
     * array, and a missing file or an error gives null.
     */
    public static byte[] readBytesFromFile(Context context, String fileName) {
        File file = getFile(context, confFilesDir, fileName);
        if (file == null) {
            return null;
        }
        try (FileInputStream fileInputStream = new FileInputStream(file);
             ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
            int readed;
            byte[] chunk = new byte[4096];
            while (fileInputStream.available() > 0) {
                readed = fileInputStream.read(chunk);
                byteStream.write(chunk, 0, readed);
            }
            return byteStream.toByteArray();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
        return null;
    }

    /**
     * PrintWriter truncates the file to zero length, creating it if it is absent; a failure is
     * only logged.
     */
    public static void clearFile(File file){
        try {
            PrintWriter writer = new PrintWriter(file);
            writer.print("");
            writer.close();
        } catch (FileNotFoundException e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    // Copies the file into the target directory and deletes the source
    public static File moveFile(File file, File toDir) throws IOException {
        // The moved file keeps the source name and overwrites any file of that name in toDir.
        File newFile = new File(toDir, file.getName());

        try (FileChannel outputChannel = new FileOutputStream(newFile).getChannel();
             FileChannel inputChannel = new FileInputStream(file).getChannel()) {
            inputChannel.transferTo(0, inputChannel.size(), outputChannel);
            // The result of delete is not checked: if it fails, the source stays and newFile is
            // still returned.
            file.delete();
        }

        return newFile;
    }

    /**
     * Overwrites dst with the bytes of src; I/O errors reach the caller, and both streams are
     * closed either way.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Replaces the file's content with data. Errors are only printed to standard error, so the
     * caller cannot tell whether the write happened.
     */
    public static void saveFile(File file, String data) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(data);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same path as confFilesDir; the directory is not created.
     */
    public static File getConffilesDir(Context context){
        return new File(context.getFilesDir(), "conffiles");
    }

    public static File getRklDir(Context context){
        return new File(context.getFilesDir(), "rkl");
    }

    /**
     * Fills a ByteBuffer sized to the file length in 4096-byte reads, so a 5000-byte file takes
     * reads of 4096 and 904. Any error, including the file growing past that length, gives a
     * zero-length array rather than null. A file that shrinks leaves trailing zeros.
     */
    public static byte[] readFile(File file) {
        byte[] data = new byte[0];
        try (InputStream inputStream = new FileInputStream(file)) {
            ByteBuffer contentBuffer = ByteBuffer.allocate((int) file.length());
            int readSize = -1;
            byte[] buffer = new byte[4096];
            while ((readSize = inputStream.read(buffer)) != -1) {
                if (buffer.length == readSize) {
                    contentBuffer.put(buffer);
                } else {
                    contentBuffer.put(buffer, 0, readSize);
                }
            }
            data = contentBuffer.array();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }
}
