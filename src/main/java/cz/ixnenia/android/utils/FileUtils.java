package cz.ixnenia.android.utils;

import android.content.res.AssetManager;

import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

    /**
     * Copies every top-level asset file into dir, replacing files of the same name. Asset folders
     * are skipped.
     */
    public static void copyAssets(AssetManager assetManager, File dir) throws IOException {
        for (String name : assetManager.list("")) {
            // A folder lists its entries; a file lists nothing. Nested names are skipped too.
            if (name.contains("/") || assetManager.list(name).length > 0) {
                continue;
            }
            InputStream in = assetManager.open(name);
            try {
                OutputStream out = new FileOutputStream(new File(dir, name));
                try {
                    ByteStreams.copy(in, out);
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * Moves src to dst, replacing dst if it exists. When a rename is not possible (for example
     * across file systems), the file is copied and src deleted.
     * @return true if dst now holds the file and src is gone
     */
    public static boolean moveFile(File src, File dst) {
        if (src.renameTo(dst)) {
            return true;
        }
        try {
            Files.copy(src, dst);
            return src.delete();
        } catch (IOException e) {
            Log.e("moveFile " + src + " -> " + dst + " failed", e);
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    /**
     * Writes the bytes to file, replacing its content. The parent folder must exist.
     */
    public static void writeBytesToFile(byte[] bytes, File file) throws IOException {
        Files.write(bytes, file);
    }
}
