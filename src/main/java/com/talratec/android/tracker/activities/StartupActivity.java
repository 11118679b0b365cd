/*
 * Entry activity. On Android 6 and later it checks six runtime permissions and requests any that
 * are missing; when none are missing it resolves a device id into TRSWApplication, connects the
 * app's services and opens MapActivity. Below Android 6 it goes straight to MapActivity. This
 * start-up work runs only when isSingleActivityTask reports that this app's task holds a single
 * activity; otherwise the activity just finishes. Permission results go to
 * onRequestPermissionsResult, which either shows a dialog that retries through checkPermissions or
 * opens the app's settings page, or, when everything was granted, calls checkPermissions to
 * resolve the device id through a chain of fallbacks.
 */
package com.talratec.android.tracker.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.utils.DeviceIdProvider;

import java.util.ArrayList;
import java.util.List;

public class StartupActivity extends Activity {

    /**
     * Sent with every permission request so that onRequestPermissionsResult can ignore results for
     * other request codes.
     */
    private final int permissionRequestCode = 123;
    /**
     * Static, so it keeps the last resolved id across instances. A failed lookup can leave an
     * earlier value in place.
     */
    private static String deviceId;
    /**
     * Assigned only on Android 6 and later. checkPermissions uses it and is reached only from
     * permission results, which happen only on that path.
     */
    private TRSWApplication app;
    /**
     * Used only by checkPermissions. onCreate checks the same six permissions one by one.
     */
    private final String[] requiredPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };


    /**
    * @see android.app.Activity#onCreate(Bundle)
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_up_activity);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        String extraMessage = null;
        if (extras != null) {
            // The "LiveMessage" extra is read only when the intent has extras, and is forwarded
            // unchanged to MapActivity.
            extraMessage = intent.getStringExtra("LiveMessage");
        }

        intent.getAction();
        Uri data = intent.getData();
        if (data != null) {
            String y = data.getQueryParameter("y");
            if (y != null) {
                String kk = "$"+y+"$";
                System.out.println(kk);
            }
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            app = (TRSWApplication) this.getApplicationContext();

            // Stays true only when no permission is missing. If it turns false, this call neither
            // launches nor finishes, and the flow continues in onRequestPermissionsResult.
            boolean phoneStateOk = true;

            // Despite the variable's name, this checks READ_PHONE_STATE.
            int locationPermission = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_PHONE_STATE);

            int fineLocationPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            int contactsPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS);

            int cameraPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA);

            int writePermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            int readPermission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE);

            List<String> permissions = new ArrayList<>();

            if(locationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }

            if(fineLocationPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            if(contactsPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_CONTACTS);
            }

            if(cameraPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }

            if(writePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if(readPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }

            if(!permissions.isEmpty()) {
                phoneStateOk = false;
                // The request is asynchronous. The activity stays open until the result arrives.
                ActivityCompat.requestPermissions(this,
                        permissions.toArray(new String[permissions.size()]),
                        permissionRequestCode);

            } else {
                // hasDeviceId is set as soon as every permission is held, before any id lookup.
                TRSWApplication.deviceIdFound = true;
            }

            if(phoneStateOk) {
                // Only the first activity in the task does the start-up work, so entering an
                // existing task does not launch MapActivity again.
                if(isSingleActivityTask()) {

                    try{
                        // A failure is only printed. deviceId then keeps its previous static
                        // value, which may be null.
                        deviceId = DeviceIdProvider.getDeviceId2(getApplicationContext());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Only a non-null id replaces the application's override.
                    if(deviceId != null) {
                        TRSWApplication.deviceId = deviceId;
                        TRSWApplication.deviceIdFound = true;
                    }

                    // Services are connected before MapActivity starts.
                    app.connectServices();
                    
                    //Launch the MapActivity
                    Intent tmpIntent = new Intent(this, MapActivity.class);
        
                    // CLEAR_TOP with SINGLE_TOP reuses an existing MapActivity at the top instead
                    // of stacking a new one.
                    tmpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    if (extraMessage != null)
                        tmpIntent.putExtra("LiveMessage", extraMessage);
        
                    startActivity(tmpIntent);
                }
                // Finishes whether or not MapActivity was launched, so this activity never stays
                // in the back stack.
                finish();
            }
        } else {
            if(isSingleActivityTask()) {
                Intent tmpIntent = new Intent(this, MapActivity.class);
                tmpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                if (extraMessage != null)
                    tmpIntent.putExtra("LiveMessage", extraMessage);
    
                startActivity(tmpIntent);
            }
            finish();
        }
    }


    private void checkPermissions() {
        List<String> missingPermissions = new ArrayList<>();

        for(String perm : requiredPermissions) {
            if(ContextCompat.checkSelfPermission(app,
                    perm) != PackageManager.PERMISSION_GRANTED) {

                missingPermissions.add(perm);
            }
        }

        // When nothing is missing, this path connects services, starts MapActivity and finishes.
        if(missingPermissions.isEmpty()) {
            if(isSingleActivityTask()) {

                // On Android 6 and later the lookup order is getImei2, then getDeviceId2, then
                // ANDROID_ID. Each exception turns into null, so the next source is tried.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    try{
                        deviceId = DeviceIdProvider.getImei2(getApplicationContext());
                    } catch (Exception ex) {
                        deviceId = null;
                    }

                    if(deviceId == null) {
                        try{
                            deviceId = DeviceIdProvider.getDeviceId2(getApplicationContext());
                        } catch (Exception ex) {
                            deviceId = null;
                        }
                    }

                    if(deviceId == null) {
                        try{
                            // ANDROID_ID is the last fallback, and any exception from it is
                            // ignored.
                            deviceId = Settings.Secure.getString(this.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                        } catch (Exception ex) {}
                    }

                } else {
                    try{
                        deviceId = DeviceIdProvider.getDeviceId2(getApplicationContext());
                    } catch (Exception ex) {
                        deviceId = null;
                    }

                    if(deviceId == null) {
                        try{
                            deviceId = Settings.Secure.getString(this.getContentResolver(),
                                    Settings.Secure.ANDROID_ID);
                        } catch (Exception ex) {}
                    }
                }

                // If every source failed, the application's override and flag are left untouched.
                if(deviceId != null) {
                    TRSWApplication.deviceId = deviceId;
                    TRSWApplication.deviceIdFound = true;
                }

                app.connectServices();

                //Launch the MapActivity
                Intent tmpIntent = new Intent(this, MapActivity.class);
                tmpIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                String extraMessage = getIntent().getStringExtra("LiveMessage");
                if (extraMessage != null)
                    tmpIntent.putExtra("LiveMessage", extraMessage);

                startActivity(tmpIntent);
            }

            finish();
        } else {
            // Anything still missing is requested again, which leads back into
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                    missingPermissions.
                            toArray(new String[missingPermissions.size()]),
                                    permissionRequestCode);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any other request code are ignored.
        if (requestCode != permissionRequestCode) {
            return;
        }

        boolean grantedAll = true;
        // The loop stops at the first denied permission, so only one dialog is shown per result.
        for (int i = 0; i < grantResults.length; ++i) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                // A rationale is offered only while the system still lets the app ask. OK retries
                // through checkPermissions, which requests again.
                if (shouldShowRequestPermissionRationale(permissions[i])) {
                grantedAll = false;
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);

                    // The dialog cannot be dismissed by tapping outside it or pressing back, so
                    // the user must pick OK or Cancel.
                    adb.setCancelable(false);
                    adb.setTitle(getString(R.string.general_permissions_missing));
                    adb.setMessage(getString(R.string.general_permissions_help));

                    adb.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkPermissions();
                        }
                    })
                    .setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    adb.create().show();
                    break;

                } else {
                    // No rationale means the system will no longer prompt, so the user is pointed
                    // to the app's details page in Settings.
                    grantedAll = false;
                    AlertDialog.Builder adb = new AlertDialog.Builder(this);

                    adb.setCancelable(false);
                    adb.setTitle(getString(R.string.general_permissions_missing));
                    adb.setMessage(getString(R.string.general_permissions_help_2));

                    adb.setPositiveButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            // The "package" URI selects this app's own page in Settings.
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivityForResult(intent, 10);
                            // Finishing straight after starting Settings means the result for
                            // request code 10 is not handled here.
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });

                    adb.create().show();
                    break;
                }
            }
        }

        // grantedAll is also true when grantResults is empty, for example when a request is
        // cancelled, so checkPermissions then checks and requests again.
        if (grantedAll) {
            checkPermissions();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }


    /**
     *
     * @return true if the task of this app holds a single activity, or if no task of this app is found, else false
     */
    private boolean isSingleActivityTask() {
        // Defaults to true, which also covers the case where no task of this package is found.
        boolean singleActivityStack = true;

        ActivityManager am = (ActivityManager) this
                .getSystemService(Activity.ACTIVITY_SERVICE);

        List<ActivityManager.RunningTaskInfo> taskInfo = null;
        if(am != null) {
            // Asks for up to 1024 running tasks.
            taskInfo = am.getRunningTasks(1024);
        }

        if( !taskInfo.isEmpty() ) {
            String packageName = this.getPackageName();

            for(ActivityManager.RunningTaskInfo task : taskInfo) {

                // The first task whose base activity belongs to this package decides the answer.
                if(packageName.equals(task.baseActivity.getPackageName())) {

                    // A count of 1 means this start-up activity is alone in its task.
                    if(task.numActivities == 1) {
                        singleActivityStack = true;
                    } else {
                        singleActivityStack = false;
                    }

                    break;
                }
            }
        }

        return singleActivityStack;
    }
}
