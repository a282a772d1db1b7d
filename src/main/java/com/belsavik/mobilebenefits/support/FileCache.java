/*
 * Keeps byte arrays as files in the app's private files directory and removes them by overwriting
 * with zeros, then deleting. Every lookup goes through resolveFile, which asks
 * MimeFiles.findByBaseName to pick a name from context.fileList(), so a file saved with a
 * MIME-derived extension is found again by its base name. The current file uses the base name
 * fixed in getInstance, and slot files use the ids a FileSlotQueue maps to each slot. clearAll,
 * clearSlot and deleteCurrent all remove files through deleteFile, so each removal is wiped first.
 */
package com.belsavik.mobilebenefits.support;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.List;

import com.belsavik.mobilebenefits.helper.MimeFiles;

public class FileCache {

    private static FileCache instance;
    private String baseName;
    private Context context;

    private FileCache(Context context, String baseName) {
        this.context = context;
        this.baseName = baseName;
    }

    /**
     * The first call fixes both the Context and the base name; later calls return that same object
     * and ignore the Context they pass.
     */
    public static FileCache getInstance(Context c) {
        if (instance == null) {
            instance = new FileCache(c, "057382a0\u20137235\u20134a0e\u20139ac2\u201382de3cadd381");
        }
        return instance;
    }

    private File getFile(String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Copies the whole source through a channel transfer starting at position 0; true means the
     * transfer returned without throwing, while an IOException is logged and gives false once both
     * channels are closed.
     */
    public static boolean copyFile(File fromFile, File toFile) {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(fromFile).getChannel();
            dst = new FileOutputStream(toFile).getChannel();
            dst.transferFrom(src, 0, src.size());
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (src != null) {
                    src.close();
                }
                if (dst != null) {
                    dst.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * FileOutputStream creates or truncates the file; closing bos in finally flushes its buffer,
     * and any exception from opening or writing is logged and gives false.
     */
    public static boolean writeBytes(File file, byte[] bytes) {
        BufferedOutputStream bos = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            bos.write(bytes);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * When no existing name matches, the bare base name is used, so the returned File may not
     * exist yet; deleteFile and wipeFile check exists() before touching it.
     */
    private File resolveFile(String baseFileName) {
        String[] files = context.fileList();
        String match = MimeFiles.findByBaseName(files, baseFileName);
        return getFile(match != null ? match : baseFileName);
    }

    // overwrites the file content with zeros before it gets deleted
    private void wipeFile(File file) {
        if (file != null && file.exists()) {
            long fileSize = file.length();
            try (RandomAccessFile raf = new RandomAccessFile(file, "rws")) {
                raf.seek(0);
                raf.getFilePointer();
                byte[] empty = new byte[(int) fileSize];
                raf.write(empty);
            } catch (IOException e) {
            }
        }
    }

    /**
     * The array is sized from file.length() before the file is opened; on an exception the method
     * still returns that zero-filled array rather than null.
     */
    public static byte[] readBytes(File file) {
        byte[] bytes = new byte[(int) file.length()];
        BufferedInputStream bis = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            bis.read(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bytes;
    }

    public File getFileForSlot(FileSlotQueue.FileSlot fileSlot, FileSlotQueue fileSlots) {
        String fileName = fileSlots.getSlotId(fileSlot);
        return resolveFile(fileName);
    }

    /**
     * The name is baseName plus the extension for mimeType, so a save always targets the current
     * file; null means the write failed.
     */
    public File saveFile(byte[] bytes, String mimeType) {
        String fileName = MimeFiles.addMimeExtension(baseName, mimeType);
        File file = getFile(fileName);
        return !writeBytes(file, bytes) ? null : file;
    }

    /**
     * Uses FileSlotQueue's default slot ids rather than a queue instance, so files for all four
     * slots are removed whatever a queue had assigned, then the current file too.
     */
    public void clearAll() {
        List<String> fileNames = FileSlotQueue.getSlotIds();
        for (String fileName : fileNames) {
            File file = resolveFile(fileName);
            deleteFile(file);
        }
        deleteCurrent();
    }

    public void clearSlot(FileSlotQueue fileSlots, FileSlotQueue.FileSlot fileSlot) {
        File file = getFileForSlot(fileSlot, fileSlots);
        deleteFile(file);
    }

    public void deleteFile(File file) {
        if (file != null && file.exists()) {
            wipeFile(file);
            file.delete();
        }
    }

    public void deleteCurrent() {
        deleteFile(getCurrentFile());
    }

    public File resetCurrent() {
        deleteCurrent();
        return getCurrentFile();
    }

    public File getCurrentFile() {
        return resolveFile(baseName);
    }
}
