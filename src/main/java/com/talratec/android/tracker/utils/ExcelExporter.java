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

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private ArrayList<Bundle> bundles = null;

    private final NotificationHelper notifier;

    public ExcelExporter(ArrayList<Bundle> bundles, Context context, String areaTitle, String durationTitle, String distanceTitle, String maxDistanceTitle, String barkDurationTitle) {
        new ArrayList<>();

        Collections.reverse(bundles);

        org.apache.poi.hssf.b.k hSSFWorkbook = new org.apache.poi.hssf.b.k();

        org.apache.poi.hssf.b.j hSSFSheet = hSSFWorkbook.a("Sheet 1");

        org.apache.poi.hssf.b.h row = hSSFSheet.a(0);
        org.apache.poi.hssf.b.a_2 cell1 = row.a(0);
        org.apache.poi.hssf.b.g cellStyle = new org.apache.poi.hssf.b.g("Tracker");
        cell1.a(cellStyle);


        row = hSSFSheet.a(1);
        cell1 = row.a(0);
        String name = (String) bundles.get(0).getString("name");
        cellStyle = new org.apache.poi.hssf.b.g(name);
        cell1.a(cellStyle);
        cell1 = row.a(1);
        String displayName = (String) bundles.get(0).getString("displayName");
        cellStyle = new org.apache.poi.hssf.b.g(displayName);
        cell1.a(cellStyle);
        //create start date
        cell1 = row.a(2);
        int i = (int) bundles.get(0).getInt("startTime");
        long l;
        l = i * 1000L;
        String startDate = dateFormat.format(new java.util.Date(l));
        cellStyle = new org.apache.poi.hssf.b.g(startDate);
        cell1.a(cellStyle);


        row = hSSFSheet.a(2);
        cell1 = row.a(0);
        org.apache.poi.hssf.b.a_2 cell2 = row.a(1);
        org.apache.poi.hssf.b.a_2 cell3 = row.a(2);
        org.apache.poi.hssf.b.a_2 cell4 = row.a(3);
        org.apache.poi.hssf.b.a_2 cell5 = row.a(4);


        cellStyle = new org.apache.poi.hssf.b.g(areaTitle);
        cell1.a(cellStyle);


        cellStyle = new org.apache.poi.hssf.b.g(durationTitle);
        cell2.a(cellStyle);

        cellStyle = new org.apache.poi.hssf.b.g(distanceTitle);
        cell3.a(cellStyle);

        cellStyle = new org.apache.poi.hssf.b.g(maxDistanceTitle);
        cell4.a(cellStyle);

        cellStyle = new org.apache.poi.hssf.b.g(barkDurationTitle);
        cell5.a(cellStyle);
        int k = 3; //k is row number
        for (Bundle bundle : bundles) {
            row = hSSFSheet.a(k);
            for (String key : bundle.keySet()) {
                switch (key) {
                    case "distance":
                        //extract distance to .xls
                        cell3 = row.a(2);
                        String distance_SI_unit = String.format("%.2f", (Double) bundle.get(key) / 1000);

                        cellStyle = new org.apache.poi.hssf.b.g(distance_SI_unit);
                        cell3.a(cellStyle);
                        break;
                    case "maxDistance":
                        //extract max distance to .xls
                        cell3 = row.a(3);
                        distance_SI_unit = String.format("%.2f", (Double) bundle.get(key) / 1000);
                        cellStyle = new org.apache.poi.hssf.b.g(distance_SI_unit);
                        cell3.a(cellStyle);
                        break;

                    case "areaDescription":
                        //AREA
                        cell1 = row.a(0);
                        String area = bundle.get(key).toString();
                        cellStyle = new org.apache.poi.hssf.b.g(area);
                        cell1.a(cellStyle);
                        break;
                    case "duration":
                        //TIME
                        cell2 = row.a(1);
                        TRSWApplication.getMeasureUtils();
                        String t = MeasureUtils.formatHms((int) bundle.get(key));

                        cellStyle = new org.apache.poi.hssf.b.g(t);
                        cell2.a(cellStyle);
                        break;

                    case "barkDuration":
                        //BARK
                        //convert S to hour format
                        cell5 = row.a(4);
                        String barkTimeDuration;
                        TRSWApplication.getMeasureUtils();
                        barkTimeDuration = MeasureUtils.formatHms((int) bundle.get(key));

                        cellStyle = new org.apache.poi.hssf.b.g(barkTimeDuration);
                        cell5.a(cellStyle);
                        break;

                }
            }
            k++;
        }

        FileOutputStream os = null;
        try {
            try {
                String root = Environment.getExternalStorageDirectory().toString();
                String name2 = bundles.get(0).getString("name");

                String names = name2 + ".xls";
                File myPath = new File(root, names);
                os = new FileOutputStream(myPath);
                hSSFWorkbook.a(os);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }  finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            //Notification

            Toast.makeText(context, "File Saved", Toast.LENGTH_LONG).show();

            notifier = new NotificationHelper(context);
            //When user clicked on notification
            Intent browseIntent = new Intent();
            browseIntent.setAction(Intent.ACTION_VIEW);

            String root = Environment.getExternalStorageDirectory().toString();
            String name2 = bundles.get(0).getString("name");
            String names = name2 + ".xls";
            File myPath = new File(root, names);
            browseIntent.setDataAndType(FileProvider.a(context, "com.talratec.android.tracker.provider", myPath),
                    "application/vnd.ms-excel");
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, browseIntent, 0);

            android.support.v4.app.w.d nb = notifier.createAlertNotificationBuilder("File created", bundles.get(0).getString("name"), R.drawable.ic_launcher, pendingIntent);
            if (TRSWApplication.getTargetService() != null) {
                notifier.getNotificationManager().notify(0, nb.e());
            }
        }
    }
}
