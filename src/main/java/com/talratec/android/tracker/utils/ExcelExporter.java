/*
 * Builds a one-sheet .xls workbook with Apache POI from a list of Bundles, all inside the
 * constructor: a title row, a row with name, display name and start date from the first bundle, a
 * header row from the given titles, then one row per bundle. It writes the workbook to the root of
 * external storage as the name plus ".xls", shows a toast if that worked, and posts a notification
 * whose tap opens the file through a FileProvider URI. The list must not be empty, since its first
 * bundle supplies the file name.
 */
package com.talratec.android.tracker.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

public final class ExcelExporter {

    /**
     * Uses the default locale and time zone, so the same start time can show a different day on
     * another device.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private ArrayList<Bundle> bundles = null;

    private final NotificationHelper notifier;

    public ExcelExporter(ArrayList<Bundle> bundles, Context context, String areaTitle, String durationTitle, String distanceTitle, String maxDistanceTitle, String barkDurationTitle) {
        new ArrayList<>();

        // Reversed in place, so the caller's list changes too and bundles.get(0) is the element
        // that was last before the call.
        Collections.reverse(bundles);

        org.apache.poi.hssf.usermodel.HSSFWorkbook hSSFWorkbook = new org.apache.poi.hssf.usermodel.HSSFWorkbook();

        org.apache.poi.hssf.usermodel.HSSFSheet hSSFSheet = hSSFWorkbook.createSheet("Sheet 1");

        org.apache.poi.hssf.usermodel.HSSFRow row = hSSFSheet.createRow(0);
        org.apache.poi.hssf.usermodel.HSSFCell cell1 = row.createCell(0);
        org.apache.poi.hssf.usermodel.HSSFRichTextString cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString("Tracker");
        cell1.setCellValue(cellStyle);


        row = hSSFSheet.createRow(1);
        cell1 = row.createCell(0);
        // Row 1 describes the whole export and takes its values only from the first bundle after
        // the reverse.
        String name = (String) bundles.get(0).getString("name");
        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(name);
        cell1.setCellValue(cellStyle);
        cell1 = row.createCell(1);
        String displayName = (String) bundles.get(0).getString("displayName");
        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(displayName);
        cell1.setCellValue(cellStyle);
        //create start date
        cell1 = row.createCell(2);
        int i = (int) bundles.get(0).getInt("startTime");
        long l;
        // Multiplying by 1000L makes the product a long; in int, 3,000,000 s times 1000 would pass
        // 2,147,483,647 and wrap. The value is read with getInt, so it must have been stored as an
        // int.
        l = i * 1000L;
        String startDate = dateFormat.format(new java.util.Date(l));
        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(startDate);
        cell1.setCellValue(cellStyle);


        row = hSSFSheet.createRow(2);
        cell1 = row.createCell(0);
        org.apache.poi.hssf.usermodel.HSSFCell cell2 = row.createCell(1);
        org.apache.poi.hssf.usermodel.HSSFCell cell3 = row.createCell(2);
        org.apache.poi.hssf.usermodel.HSSFCell cell4 = row.createCell(3);
        org.apache.poi.hssf.usermodel.HSSFCell cell5 = row.createCell(4);


        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(areaTitle);
        cell1.setCellValue(cellStyle);


        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(durationTitle);
        cell2.setCellValue(cellStyle);

        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(distanceTitle);
        cell3.setCellValue(cellStyle);

        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(maxDistanceTitle);
        cell4.setCellValue(cellStyle);

        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(barkDurationTitle);
        cell5.setCellValue(cellStyle);
        // Data starts at row 3, below the title, summary and header rows; each bundle gets its own
        // row even if it holds none of the keys.
        int k = 3; //k is row number
        for (Bundle bundle : bundles) {
            row = hSSFSheet.createRow(k);
            // Keys pick columns: areaDescription 0, duration 1, distance 2, maxDistance 3,
            // barkDuration 4; any other key is ignored.
            for (String key : bundle.keySet()) {
                switch (key) {
                    case "distance":
                        //extract distance to .xls
                        cell3 = row.createCell(2);
                        // The value must be a Double or the cast throws; it is divided by 1000 and
                        // shown with two decimals, so 1500.0 becomes "1.50", with the default
                        // locale's decimal separator.
                        String distance_SI_unit = String.format("%.2f", (Double) bundle.get(key) / 1000);

                        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(distance_SI_unit);
                        cell3.setCellValue(cellStyle);
                        break;
                    case "maxDistance":
                        //extract max distance to .xls
                        cell3 = row.createCell(3);
                        distance_SI_unit = String.format("%.2f", (Double) bundle.get(key) / 1000);
                        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(distance_SI_unit);
                        cell3.setCellValue(cellStyle);
                        break;

                    case "areaDescription":
                        //AREA
                        cell1 = row.createCell(0);
                        String area = bundle.get(key).toString();
                        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(area);
                        cell1.setCellValue(cellStyle);
                        break;
                    case "duration":
                        //TIME
                        cell2 = row.createCell(1);
                        TRSWApplication.getUnitSettings();
                        // The value must be stored as an Integer; the cast unboxes it and throws
                        // otherwise.
                        String t = MeasureUtils.formatHms((int) bundle.get(key));

                        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(t);
                        cell2.setCellValue(cellStyle);
                        break;

                    case "barkDuration":
                        //BARK
                        //convert S to hour format
                        cell5 = row.createCell(4);
                        String barkTimeDuration;
                        TRSWApplication.getUnitSettings();
                        barkTimeDuration = MeasureUtils.formatHms((int) bundle.get(key));

                        cellStyle = new org.apache.poi.hssf.usermodel.HSSFRichTextString(barkTimeDuration);
                        cell5.setCellValue(cellStyle);
                        break;

                }
            }
            k++;
        }

        FileOutputStream os = null;
        // Becomes true only after write returns, and goes back to false if flushing or closing
        // fails, so the toast and notification follow only a fully closed file.
        boolean saved = false;
        try {
            try {
                String root = Environment.getExternalStorageDirectory().toString();
                String name2 = bundles.get(0).getString("name");

                String names = name2 + ".xls";
                File myPath = new File(root, names);
                os = new FileOutputStream(myPath);
                hSSFWorkbook.write(os);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }  finally {
            // This finally block runs even when the write failed, so the intent and builder are
            // still made; only the toast and the notify call check saved.
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    saved = false;
                    e.printStackTrace();
                }
            }

            //Notification

            if (saved) {
                Toast.makeText(context, "File Saved", Toast.LENGTH_LONG).show();
            }

            notifier = new NotificationHelper(context);
            //When user clicked on notification
            Intent browseIntent = new Intent();
            browseIntent.setAction(Intent.ACTION_VIEW);

            // The path is rebuilt exactly as for writing, so the notification points at the file
            // just saved.
            String root = Environment.getExternalStorageDirectory().toString();
            String name2 = bundles.get(0).getString("name");
            String names = name2 + ".xls";
            File myPath = new File(root, names);
            browseIntent.setDataAndType(FileProvider.getUriForFile(context, "com.talratec.android.tracker.provider", myPath),
                    "application/vnd.ms-excel");
            // Lets the app that handles the view intent read the content URI.
            browseIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, browseIntent, 0);

            android.support.v4.app.NotificationCompat.Builder nb = notifier.createAlertNotificationBuilder("File created", bundles.get(0).getString("name"), R.drawable.ic_launcher, pendingIntent);
            if (saved && TRSWApplication.getTargetService() != null) {
                // Id 0 means a later export replaces this notification instead of adding another.
                notifier.getNotificationManager().notify(0, nb.build());
            }
        }
    }
}
