package com.talratec.android.tracker.map;

import android.graphics.Bitmap;
import android.os.Environment;

import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.utils.IoUtils;
import com.talratec.android.tracker.utils.Md5Utils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache Tile File Writer
 */
final class TileFileWriter {

    /**
     * The logger is null when logging is disabled, so every use below must stay inside a
     * TrackerConstants.loggingEnabled check.
     */
    private final Logger log = (TrackerConstants.loggingEnabled) ? LoggerFactory.getLogger("MapTileWriter") : null;

    private final String cacheDir;

    private final String name;

    private final byte[] header;

    /**
     * Construct writer
     *
     * @param appTitle application title
     * @param name     layer name
     */
    public TileFileWriter(String appTitle, String name) {
        /**
         * Cache directory on external storage
         */
        this.cacheDir = String.format("%s/%s/%s/%s", Environment.getExternalStorageDirectory(), appTitle, name, "maps");

        /**
         * Layer name
         */
        this.name = name;

        /**
         * Header
         */
        // A missing name keys its files as "null", the folder name it gives, so the header keeps
        // the 16 bytes the loaders skip and check.
        this.header = Md5Utils.md5Bytes(String.valueOf(this.name));

        /**
         * Create cache dir
         */
        final File dir = new File(this.cacheDir);

        /**
         * Check dir exists?
         */
        if (!dir.isDirectory()) {
            // The mkdirs result is ignored; saveStream and saveBitmap create parent folders again
            // and report failure there.
            dir.mkdirs();
        }
    }

    /**
     * Save stream, prefixed by the header
     *
     * @param fileName target file name
     * @param in       input stream
     * @return true on success
     */
    public final boolean saveStream(String fileName, ByteArrayInputStream in) {
        // fileName is used as given and is not resolved against cacheDir, so callers must pass a
        // full path.
        File transformFile = new File(fileName);

        /**
         * Parent folder check
         */
        File parent = transformFile.getParentFile();

        /**
         * Check dirs
         */
        if (!parent.exists() && !parent.mkdirs()) {
            // Reached only when the parent folder is missing and could not be created, so nothing
            // has been written yet.
            if (TrackerConstants.loggingEnabled) {
                log.debug("saveFile() mkdirs() failed");
            }

            /**
             * Result fail ...
             */
            return false;
        }

        /**
         * Save stream
         */
        BufferedOutputStream f = null;
        try {
            // The file is truncated on open, so an IOException after this point leaves a partial
            // tile on disk, not the previous one.
            f = new BufferedOutputStream(new FileOutputStream(transformFile.getPath()), 8192);

            // write header
            f.write(this.header);

            // save stream
            IoUtils.copyStream(in, f);
            f.flush();
            // Every saved file starts with the MD5 bytes of the layer name, so a reader must skip
            // that prefix before the image data.
            return true;
        } catch (IOException e) {
            if (TrackerConstants.loggingEnabled) {
                log.debug("saveFile() fileName=" + fileName + " IOException " + e);
            }

            /**
             * Save failed
             */
            return false;
        } finally {
            if (f != null) {
                // Closing also flushes the 8192-byte buffer; it was already flushed in the try
                // block, so a write error there is reported as a failure.
                IoUtils.closeQuietly(f);
            }
        }
    }

    /**
     * Save bitmap as PNG
     *
     * @param fileName target file name
     * @param bmp      bitmap
     * @return true on success
     */
    public final boolean saveBitmap(String fileName, Bitmap bmp) {
        File transformFile = new File(fileName);

        /**
         * Parent folder check
         */
        File parent = transformFile.getParentFile();

        /**
         * Check dirs
         */
        if (!parent.exists() && !parent.mkdirs()) {
            if (TrackerConstants.loggingEnabled) {
                log.debug("saveFile() mkdirs() failed");
            }

            /**
             * Result fail ...
             */
            return false;
        }

        /**
         * Save stream
         */
        FileOutputStream f = null;
        try {
            // Unlike saveStream, no header is written here, so bitmap files and stream files have
            // different layouts.
            f = new FileOutputStream(transformFile);

            /**
             * Compress bitmap
             */
            boolean compressed = bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
            // The compress result is returned, so a failed encode is reported as a failure rather
            // than as a saved file.
            f.flush();
            f.close();
            return compressed;
        } catch (IOException e) {
            if (TrackerConstants.loggingEnabled) {
                log.debug("saveFile() fileName=" + fileName + " IOException " + e);
            }

            /**
             * Save failed
             */
            return false;
        } finally {
            if (f != null) {
                try {
                    f.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
