/*
 * Collects an uncaught exception into a plain-text report, sends it as a form POST from a helper
 * thread, and then passes the exception on to the handler that was the default when this object
 * was built. The device id and application info are set beforehand through the setters and read
 * when the crash arrives, while the registration code is fetched from the license manager at that
 * moment. The crashing thread waits at most five seconds for the upload before delegating.
 */
package com.talratec.android.tracker.utils;

import android.util.Log;

import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.licenses.LicenseManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Logger log;
    /**
     * Captured at construction, so it is whatever default handler existed then; it may be null,
     * and then nothing runs after the report.
     */
    private final Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Either may still be null at crash time; the report then carries the label with nothing after
     * it.
     */
    private String deviceId = null;
    private String applicationInfo = null;

    public CrashHandler() {
        super();
        // Made even while logging is off: the start installs this handler before it switches
        // logging on, and each use checks loggingEnabled.
        log = LoggerFactory.getLogger("CustomExceptionHandler");
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setApplicationInfo(String applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    @Override
    public final void uncaughtException(final Thread thread, final Throwable throwable) {
        if (TrackerConstants.loggingEnabled) {
            log.error("uncaughtException() Thread:" + thread + "Throwable:" + throwable);
        }
        final String stackTrace = Log.getStackTraceString(throwable);
        if (stackTrace != null) {
            if (TrackerConstants.loggingEnabled) {
                log.error(Log.getStackTraceString(throwable));
            }
            // Report lines in order: ApplicationInfo, DeviceId and RegCode labels, thread,
            // throwable, its message, the stack trace and a closing marker. A null message is
            // appended by StringBuffer as the text "null".
            final StringBuffer report = new StringBuffer();
            report.append("ApplicationInfo:");
            if (this.applicationInfo != null) {
            	report.append(this.applicationInfo);
            }
            report.append('\n');
            report.append("DeviceId:");
            if (this.deviceId != null) {
            	report.append(this.deviceId);
            }
            report.append('\n');
            // Looked up at crash time; a missing license manager or code leaves the RegCode line
            // empty.
            final LicenseManager licenseManager = TRSWApplication.getLicenseManager();
            String regCode = null;
            if (licenseManager != null) {
            	regCode = licenseManager.getRegCode();
            }
            report.append("RegCode:");
            if (regCode != null) {
            	report.append(regCode);
            }
            report.append('\n');              
            report.append(thread.toString());
            report.append('\n');
            report.append(throwable.toString());
            report.append('\n');
            report.append(throwable.getMessage());
            report.append('\n');
            report.append(stackTrace);
            report.append("\n --->>> <<< --- \n");
            // The crashing thread may be the main one, where Android refuses network calls by
            // default, so the POST runs on its own thread.
            final Thread uploader = new Thread() {
                @Override
                public final void run() {
                    // Any failure, even an Error, is only printed, so the crash still reaches the
                    // default handler below.
                    try {
	                	final DefaultHttpClient httpClient = new DefaultHttpClient();
                      	final HttpPost httpPost = new HttpPost(TRSWApplication.toReportServer("https://www.reports.example/android/report_a_problem/upload_exception.php"));
                      	
                          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                          // The whole report travels in one form field, stacktrace, URL-encoded as
                          // UTF-8.
                          nameValuePairs.add(new BasicNameValuePair("stacktrace", report.toString()));
                                        	
                          HttpEntity entity = new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8);
                          httpPost.setEntity(entity);
                          
                          // execute HTTP post request
                          httpClient.execute(httpPost);
	                    } catch (final Exception exception) {
	                        exception.printStackTrace();
	                    } catch (final Throwable t) {
	                    	t.printStackTrace();
				        }
                }
            };
            uploader.start();
            // The default handler ends the process, so the upload gets a few seconds first; an
            // unanswered server does not hold the crash longer.
            try {
                uploader.join(5000);
            } catch (final InterruptedException e) {
                // Restores the interrupt flag, then still falls through to the default handler.
                Thread.currentThread().interrupt();
            }
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        }
    }
}
