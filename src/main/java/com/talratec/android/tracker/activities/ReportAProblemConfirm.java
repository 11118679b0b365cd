/*
 * Runs a screen where the user describes a problem, gives an email address and may attach one
 * recent log file, then posts the report to a report server. Creation fills the labels from
 * localized strings, prefills a stored email, reads the report type from the intent extras and
 * starts a background scan of the logs folder that fills the log spinner. The send button checks
 * both fields, then a second background task gathers app, device, license, live-tracking and
 * network details into request headers and posts the description plus the chosen log. A 200 reply
 * shows a thank-you alert that leads back to the map, and any failure shows its error text in an
 * alert.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;
import com.talratec.android.tracker.licenses.LicenseManager;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.model.TargetRepository;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.LiveData;
import com.talratec.android.tracker.utils.DeviceIdProvider;
import com.talratec.android.tracker.utils.HttpRequestFactory;
import com.talratec.android.tracker.utils.Localization;
import com.talratec.android.tracker.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportAProblemConfirm extends BaseFragmentActivity implements View.OnClickListener {

	private Localization strings;
	private Button sendButton;
	private Button cancelButton;

	/**
	 * Null when logging is disabled, so every use must first check
	 * TrackerConstants.loggingEnabled, as the response logging in SendReportTask does.
	 */
	private final Logger log = TrackerConstants.loggingEnabled ? LoggerFactory.getLogger("ReportAProblemConfirm") : null;

	private final String pageTitleKey = "page_title_describe_the_problem";
	private final String sendLabelKey = "button_send";
	private final String cancelLabelKey = "button_cancel";
	private final String emailLabelKey = "list_title_email";
	private final String helpTextKey = "help_describe_the_problem";

	private String reportType = null;
	private EditText descriptionField = null;
	private EditText emailField = null;
	/**
	 * Static, so it is shared by every instance: onStart sets it and onStop clears it, and
	 * LoadLogsTask reads it to decide whether it may hide the progress dialog at once.
	 */
	private static boolean visible = false;
	/**
	 * Set by LoadLogsTask when it finishes while the activity is stopped; onStart then hides the
	 * progress dialog and clears the flag.
	 */
	private boolean dismissPending = false;
	private final HttpClient httpClient = new DefaultHttpClient();
	private SharedPreferences prefs = null;
	private Spinner logSpinner = null;
	/**
	 * Parallel to logLabels with an offset of one: logLabels[i + 1] is the text for
	 * logDates.get(i). Both are null when no recent log was found.
	 */
	private ArrayList<Date> logDates = null;
	private String[] logLabels = null;

	/**
	 * Request codes for alerts started with startActivityForResult; only REQUEST_ALERT_OK leads
	 * anywhere in onActivityResult.
	 */
	private static final int REQUEST_ALERT_OK = 1;
	private static final int REQUEST_ALERT_EMAIL = 2;
	private static final int REQUEST_ALERT_DESCRIPTION = 3;

	private static final String LOGS_LOADED = "logsLoaded";

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_a_problem_confirm);

		// Initialize layout
		strings = TRSWApplication.getSettingsHelper();
		logSpinner = (Spinner) findViewById(R.id.report_a_problem_logs_spinner);
		descriptionField = (EditText) findViewById(R.id.report_a_problem_confirm_edit_text);
		descriptionField.setHint(strings.getString(helpTextKey));
		emailField = (EditText) findViewById(R.id.report_a_problem_confirm_edit_email);
		emailField.setHint(strings.getString(emailLabelKey));
		sendButton = (Button) findViewById(R.id.report_a_problem_confirm_button_send);
		sendButton.setText(strings.getString(sendLabelKey));
		sendButton.setOnClickListener(this);
		cancelButton = (Button) findViewById(R.id.report_a_problem_confirm_button_cancel);
		cancelButton.setText(strings.getString(cancelLabelKey));
		cancelButton.setOnClickListener(this);
		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		myToolbar.showOverflowMenu();
		getSupportActionBar().setTitle(strings.getString(pageTitleKey));

		// Display email stored in preferences, if any
		prefs = getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
		if (prefs != null) {
			String defaultValue = null; // default value should never be used
			String storedEmail = prefs.getString("emailPref", defaultValue);
			// A stored value containing the marker text is treated as having no address, so the
			// field is left empty and shows its hint.
			if (storedEmail != null && !storedEmail.contains("no.email")) {
				emailField.setText(storedEmail);
			}
		}

		// Retrieve report type from Intent extras
		final Intent intent = getIntent();
		if (intent != null) {
			final Bundle extras = intent.getExtras();
			if (extras != null && extras.containsKey("typeKey")) {
				reportType = extras.getString("typeKey");
			}
		}

		// Logs are loaded on every creation; onSaveInstanceState stores LOGS_LOADED false, so a
		// restored activity loads them again.
		if (savedInstanceState == null || !savedInstanceState.containsKey(LOGS_LOADED) || !savedInstanceState.getBoolean(LOGS_LOADED)) {
			LoadLogsTask loadLogsTask = new LoadLogsTask();
			// The dialog is shown before the task starts and is hidden only in
			// LoadLogsTask.onPostExecute, either at once or on the next onStart.
			showProgressDialog(getString(R.string.progress_loading));
			loadLogsTask.execute();
		}
	}

	@Override
	protected final void onResume() {
		super.onResume();
	}

	@Override
	protected final void onStart() {
		super.onStart();
		visible = true;
		if (dismissPending) {
			dismissPending = false;
			dismissProgress();
		}
	}

	@Override
	protected final void onStop() {
		super.onStop();
		visible = false;
	}

	@Override
	public final void onClick(final View view) {
		if (view.getId() == R.id.report_a_problem_confirm_button_send) {
			// Send report
			if (descriptionField.getText().toString().length() > 0) {
				if (emailField.getText().toString().length() > 0) {
					SendReportTask sendReportTask = new SendReportTask();
					showProgressDialog(getString(R.string.progress_sending));
					sendReportTask.execute();
				} else {
					// Started for a result with REQUEST_ALERT_EMAIL, but onActivityResult ignores
					// that code, so closing the alert leaves the user on this form.
					final Intent alertIntent = new AlertIntent(this, 1,
							getString(R.string.general_report_a_problem),
							getString(R.string.error_registration_invalid_email),
							null);
					startActivityForResult(alertIntent, REQUEST_ALERT_EMAIL);
				}
			}
			// Description field is empty
			else {
				final Intent alertIntent = new AlertIntent(this, 1,
						getString(R.string.general_report_a_problem),
						strings.getString(pageTitleKey),
						null);
				startActivityForResult(alertIntent, REQUEST_ALERT_DESCRIPTION);
			}
		} else {
			// Cancel
			finish();
		}
	}

	/**
	 * Called when an alert started by this activity returns.
	 */
	@Override
	protected final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The email and description request codes fall through here, so the user stays on the form
		// to correct the input.
		if (requestCode == REQUEST_ALERT_OK) {
			// Return to MapActivity (clear top)
			final Intent mapActivityIntent = new Intent(this, MapActivity.class);
			// CLEAR_TOP with SINGLE_TOP reuses a MapActivity already on the back stack and removes
			// the activities above it, this one included.
			mapActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(mapActivityIntent);
		}
	}

	@Override
	protected final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Loaded logs are not kept across recreation, so a recreated activity loads them again.
		outState.putBoolean(LOGS_LOADED, false);
	}

	/**
	 * Load log files in background thread.
	 */
	private final class LoadLogsTask extends AsyncTask {

		/**
		 * 86400 seconds; it is subtracted from server time before the conversion to milliseconds.
		 */
		private final int logWindowSeconds = 86400; // = 1 day

		private ArrayList<Date> loadLogDates() {
			ArrayList<Date> mutableDates = new ArrayList<Date>();
			String path = Environment.getExternalStorageDirectory() + "/" + TrackerConstants.getFolderName() + "/logs";
			File file = new File(path);
			// listFiles returns null when the folder is missing or cannot be read; the method then
			// returns an empty list.
			File[] list = file.listFiles();
			if (list != null) {
				// Sort files by date last modified (newest first)
				Arrays.sort(list, new Comparator() {
					public final int compare(Object f1, Object f2) {
						// f2 is compared with f1, so the order is by newest modification time
						// first, and the spinner lists entries in that order.
						return Long.valueOf(((File) f2).lastModified()).compareTo(((File) f1).lastModified());
					}
				});
				// Include log files from the last day only
				long existingTimeToTimeAgo = (TRSWApplication.getServerTime() - logWindowSeconds) * 1000L;
				for (File currentFile : list) {
					if (currentFile.isFile()) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
						try {
							// The file name without ".log" must start with the yyyyMMdd_HHmmss
							// pattern, read in the default time zone. A name that doesn't parse
							// throws, and the catch below skips that file.
							Date d = sdf.parse(currentFile.getName().replace(".log", ""));
							if (d.getTime() > existingTimeToTimeAgo) {
								mutableDates.add(d);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
			return mutableDates;
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			return loadLogDates();
		}

		@Override
		protected final void onPostExecute(final Object logFileExists) {
			// The list built by loadLogDates; it may be empty but is never null.
			ArrayList<Date> files = (ArrayList<Date>) logFileExists;
			if (files.size() > 0) {
				logDates = files;
				// One extra slot because entry 0 is the "don't send" choice, so three dates give
				// four labels.
				logLabels = new String[logDates.size() + 1];
				logLabels[0] = getString(R.string.general_dont_send_log_file);
				SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
				sdf.setTimeZone(TimeZone.getDefault());
				for (int i = 0; i < logDates.size(); i++) {
					Date d = logDates.get(i);
					logLabels[i + 1] = sdf.format(d);
				}
				// Making the spinner visible is what lets SendReportTask attach a log, because it
				// checks isShown before reading the selection.
				logSpinner.setVisibility(View.VISIBLE);
				ArrayAdapter<String> logAdapter = new ArrayAdapter<String>(ReportAProblemConfirm.this, android.R.layout.simple_spinner_dropdown_item, logLabels);
				logSpinner.setAdapter(logAdapter);
			} else {
				logDates = null;
				logLabels = null;
				logSpinner.setVisibility(View.GONE);
			}
			// The progress dialog is hidden now while the activity is between onStart and onStop,
			// otherwise on the next onStart; visible is static, so it reflects the most recently
			// started or stopped instance.
			if (visible) {
				dismissProgress();
			} else {
				dismissPending = true;
			}
		}
	}

	/**
	 * Send report in background thread.
	 */
	private final class SendReportTask extends AsyncTask {

		private String errorMessage = null;

		/**
		 * Runs on the background thread, but it also reads the text fields and spinner selection
		 * and stores the email. It returns false unless the server answers 200.
		 */
		private Boolean buildReport() {

			boolean success = false;

			// Collect metadata
			int responseCode = 401;
			StringBuilder content = new StringBuilder();

			LicenseManager licenseManager = TRSWApplication.getLicenseManager();
			String regKey = (licenseManager != null) ? licenseManager.getRegCode() : null;

			String deviceId = null;
			try {
				// Any failure is swallowed and leaves deviceId null, so the device ID header is
				// left out.
				deviceId = DeviceIdProvider.getDeviceId2(ReportAProblemConfirm.this);
			} catch (Exception e) {}

			List<NameValuePair> extraHttpHeaders = new ArrayList<NameValuePair>();

			// Add application package name and version
			PackageManager pm = ReportAProblemConfirm.this.getPackageManager();
			try {
				PackageInfo info = pm.getPackageInfo(ReportAProblemConfirm.this.getPackageName(), 0);
				if (info != null) {
					extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-PackageName", info.packageName));
					extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-VersionName", info.versionName));
					extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-VersionCode", String.valueOf(info.versionCode)));
				}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			// Add device ID
			if (deviceId != null) {
				extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-DeviceId", deviceId));
			}

			// Add registration key
			if (regKey != null) {
				extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-RegistrationKey", regKey));
			}

			// Each step of the chain may be null; a missing link only leaves out the live-tracking
			// and track point headers.
			TargetService targetService = TRSWApplication.getTargetService();
			if (targetService != null) {
				TargetRepository targetRepository = targetService.getTargetRepository();
				if (targetRepository != null) {
					LiveData liveTarget = targetRepository.getLiveData();
					if (liveTarget != null) {
						// Add name for Live Share
						String publishName = liveTarget.getPublishName();
						if (publishName != null) {
							extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-LiveShareName", publishName));
						}
						// Add name for Live Watch
						String displayName = liveTarget.getDisplayName();
						if (displayName != null) {
							extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-LiveDisplayName", displayName));
						}
						// Add registration status
						extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-LiveStatus", String.valueOf(liveTarget.getRegStatus())));
						// Add registration id
						extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-LiveId", String.valueOf(liveTarget.getDeviceId())));
					}
					// Add current track point
					TrackPoint trackPoint = targetRepository.getCurrentTrackPoint();
					if (trackPoint != null) {
						extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-TrackPoint", trackPoint.toString()));
					}
				}
			}

			// Add build
			extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-BuildManufacturer", Build.MANUFACTURER));
			extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-BuildProduct", Build.PRODUCT));
			extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-BuildVersionRelease", Build.VERSION.RELEASE));

			// Add network
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				String networkCountryIso = telephonyManager.getNetworkCountryIso();
				if (networkCountryIso != null) {
					extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-NetworkCountryIso", networkCountryIso));
				}
				String networkOperator = telephonyManager.getNetworkOperator();
				if (networkOperator != null) {
					extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-NetworkOperator", networkOperator));
				}
				String networkOperatorName = telephonyManager.getNetworkOperatorName();
				if (networkOperatorName != null) {
					extraHttpHeaders.add(new BasicNameValuePair("X-TRSW-NetworkOperatorName", networkOperatorName));
				}
			}

			// Add options
			String lang = getResources().getConfiguration().locale.getLanguage(); // i.e. "en"

			// Store email address in shared preferences
			String email = emailField.getText().toString();

			// The address is saved before sending, so it is kept and prefilled next time even if
			// the send fails.
			if (prefs != null && email.length() > 0) {
				SharedPreferences.Editor emailPref = prefs.edit();
				emailPref.putString("emailPref", email);
				emailPref.apply();
			}

			// The body is the description, then the marker line, then the chosen log's lines, each
			// ending in '\n'. The marker is added even when no log is attached.
			content.append(descriptionField.getText().toString());

			// Add logfile depending on user input
			content.append("\n\n**LOG**\n\n");
			if (logSpinner != null && logSpinner.isShown()) {
				int pos = logSpinner.getSelectedItemPosition();
				// Position 0 is "don't send", so nothing is attached. The decrement only runs when
				// pos > 0, which turns spinner position 3 into logDates index 2.
				if (pos > 0 && --pos < logDates.size()) {
					Date d = logDates.get(pos);
					if (d != null) {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HHmmss");
						// Formats the date back with the same pattern used when parsing, so a file
						// whose name exactly matches the pattern is found again. Other names give
						// a path that fails the exists check and no log is attached.
						String path = Environment.getExternalStorageDirectory() + "/" + TrackerConstants.getFolderName() + "/logs/" + sdf.format(d) + ".log";
						File file = new File(path);
						if (file.exists() && file.isFile()) {
							try {
								BufferedReader reader = new BufferedReader(new FileReader(file));
								String line;
								while ((line = reader.readLine()) != null) {
									content.append(line).append('\n');
								}
								reader.close();
							} catch (IOException e) {
								errorMessage = e.toString();
								// A read failure ends the task before anything is sent.
								// onPostExecute then shows errorMessage.
								return false;

							}
						}
					}
				}
			}

			// Encode the email address for use as a query parameter
			String encodedEmail = email;
			try {
				encodedEmail = URLEncoder.encode(email, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				// Send report
				URI uri = new URI(TRSWApplication.toReportServer(String.format("https://www.report-service.example/android/report_a_problem/add_report.php?language=%s&email=%s&type=%s", lang, encodedEmail, reportType)));
				final HttpPost request = HttpRequestFactory.createPostRequest2(null, extraHttpHeaders, content.toString(), uri);

				try {
					// Read response
					HttpResponse response = httpClient.execute(request);
					responseCode = response.getStatusLine().getStatusCode();
					if (responseCode != 200) {
						// The status line becomes the error text, but the reply body is still read
						// and logged below.
						errorMessage = response.getStatusLine().toString();
					}
					// Read response content
					InputStream is = response.getEntity().getContent();
					String respContent = StreamUtils.readString(is);
					if (respContent != null && TrackerConstants.loggingEnabled) {
						log.warn("onClick() {}", respContent);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					errorMessage = e.toString();
				} catch (IOException e) {
					e.printStackTrace();
					errorMessage = e.toString();
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
				errorMessage = e.toString();
			}

			// Only HTTP 200 counts as sent; other statuses and every caught exception return
			// false, and onPostExecute then hides the dialog and shows the error in an alert.
			if (responseCode == 200) {
				success = true;
			}

			return success;
		}

		@Override
		protected final Object doInBackground(final Object[] params) {
			return buildReport();
		}

		@Override
		protected final void onPostExecute(final Object success) {
			dismissProgress();
			// The value is the Boolean returned by buildReport.
			if ((Boolean) success) {
				Intent activityIntent = new AlertIntent(ReportAProblemConfirm.this, 1,
						getString(R.string.general_report_a_problem),
						strings.getString("thank_you_for_feedback") + "\n\n" + getString(R.string.general_thank_you_for_feedback_info),
						null);
				// Uses REQUEST_ALERT_OK, so closing the thank-you alert makes onActivityResult
				// return to the map. The error alert below is started without a result and leaves
				// the user on the form.
				startActivityForResult(activityIntent, REQUEST_ALERT_OK);
			} else {
				Intent activityIntent = new AlertIntent(ReportAProblemConfirm.this, 1,
						getString(R.string.general_report_a_problem),
						errorMessage,
						null);
				startActivity(activityIntent);
			}
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Return to ReportAProblem
			final Intent reportaProblemIntent = new Intent(this, ReportAProblem.class);
			// CLEAR_TOP returns to a ReportAProblem already on the back stack and removes the
			// activities above it. finish() also ends this activity.
			reportaProblemIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(reportaProblemIntent);
			// Finish
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
