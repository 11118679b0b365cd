package com.talratec.android.tracker.map;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * This task runs in the background and keeps the number of cached files in check.
 * If the number of files is too large, the oldest ones (by last modification date) are removed.
 */
public final class CacheTrimTask extends AsyncTask {

    /**
     * Trimming starts at 1000 files and removes at most 100 per run, so a cache far over the limit
     * needs several runs.
     */
    private final int maxFiles = 1000;
    private int fileCount = 0;
    /**
     * The list is filled by countFiles and never cleared, so running the same instance twice would
     * count and delete files twice.
     */
    private ArrayList<File> files = new ArrayList<File>();

    @Override
    protected final Object doInBackground(Object[] params) {
        return trimCache(params);
    }

    private Void trimCache(Object... params) {
        int deleted = 0;

        /*
         * Check filecount in background
        */
        fileCount = countFiles((File) params[0]);

        /*
         * Trim it down if there are too many files
        */
        if (fileCount >= maxFiles) {
            //Oldest files first
            try {
                // Sorting oldest first by lastModified makes the loop below delete the oldest
                // files.
                Collections.sort(files, new Comparator() {
                    public final int compare(Object o1, Object o2) {
                        File f1 = (File) o1;
                        File f2 = (File) o2;
                        long m1 = f1.lastModified();
                        long m2 = f2.lastModified();
                        return m1 < m2 ? -1 : (m1 == m2 ? 0 : 1);
                    }

                });
            } catch (Exception e) {
            }

            //Delete at most 100 of the oldest files
            Iterator<File> iterator = files.iterator();
            while (iterator.hasNext()) {
                File f = iterator.next();
                // The limit is checked before each delete, so exactly 100 files are deleted unless
                // fewer exist.
                if (deleted == 100) return null;
                // Files removed since the scan are skipped and do not count toward the limit.
                if (f.exists()) {
                    deleted++;
                    f.delete();
                    iterator.remove();
                }
            }
        }
        return null;
    }

    /**
     * The number of files in a given folder, including subfolders. Every file found is added to the file list.
     *
     * @return the number of files (a folder is not a file).
     */
    private int countFiles(File dir) {
        int count = 0;
        File[] list = dir.listFiles();
        if (list == null) return count;
        for (File f : list)
            if (f.isDirectory()) {
                count += countFiles(f);
            } else {
                count++;
                // Only plain files go into the list; folders are walked but never deleted.
                files.add(f);
            }
        return count;
    }

}
