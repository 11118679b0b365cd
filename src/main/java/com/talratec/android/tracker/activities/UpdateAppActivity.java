/*
 * Tells the user that a newer app version exists and lets them fetch it. With the "gpl" extra set,
 * the download button opens the Google Play listing for this package, in the store app or else in
 * a browser. Otherwise it shows a progress dialog and runs a background task that saves the file
 * at "downloadUrl" into the external download folder, then hands the file to the package
 * installer. The fileName field, set once in onCreate, feeds both paths, and failures end in an
 * alert instead of an install.
 */
package com.talratec.android.tracker.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.alerts.intents.AlertIntent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateAppActivity extends BaseFragmentActivity implements View.OnClickListener
{

	private Button downloadButton = null;
	private Button cancelButton = null;
	private TextView infoField = null;

	private String downloadUrl = null;
	/**
	 * Holds the package name when "gpl" is set, and otherwise the APK name that download() writes
	 * and onPostExecute hands to the installer.
	 */
	private String fileName = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_version_info);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		toolbar.showOverflowMenu();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getString(R.string.general_new_version_available));

		this.downloadUrl = getIntent()
			.getStringExtra("downloadUrl");

		if (getIntent()
			.getBooleanExtra("gpl", false))
			this.fileName = getPackageName();
		else
			this.fileName = TrackerConstants.getFolderName() + "_" + getIntent()
				.getStringExtra("latestVersion") + ".apk";

		this.infoField = (TextView) this
			.findViewById(R.id.app_version_info_field);
		// @formatter:off
		StringBuffer text = new StringBuffer()
			.append(this.getString(R.string.general_new_version_available))
			.append("\n\n")
			.append(this.getString(R.string.general_current_version)).append(TRSWApplication.getVersionName())
			.append("\n\n")
			.append(this.getString(R.string.general_latest_version)).append(
				getIntent()
					.getStringExtra("latestVersion"));
		// @formatter:on
		this.infoField.setText(text.toString());

		this.downloadButton = (Button) findViewById(R.id.app_version_info_download);
		this.downloadButton.setOnClickListener(this);
		this.cancelButton = (Button) findViewById(R.id.app_version_info_cancel);
		this.cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.app_version_info_download:
				// With the gpl flag set the update is opened in Google Play
				if(getIntent()
						.getBooleanExtra("gpl", false))
				{
					try
					{
						// market: URIs need a store app to handle them; when none can,
						// ActivityNotFoundException switches to the web listing.
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + this.fileName)));
					} catch (ActivityNotFoundException anfe)
					{
						startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=" + this.fileName)));
					}
				}
				else
				{
					// The task's progress callbacks update this dialog, and onPostExecute
					// dismisses it.
					showProgressBarDialog(getString(R.string.progress_loading));
					new UpdateTask().execute();
				}
				break;
			case R.id.app_version_info_cancel:
				finish();
				break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				Intent intent = new Intent(this, MapActivity.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing MapActivity in the task and
				// delivers the intent to it instead of creating a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * AsyncTask runs download() on a background thread and delivers progress and the result on the
	 * main thread, where the dialog and activity launches are handled.
	 */
	private final class UpdateTask extends AsyncTask<Object, Integer, Boolean>
	{
		@Override
		protected final Boolean doInBackground(Object... params)
		{
			return download();
		}

		@Override
		protected final void onProgressUpdate(Integer... values)
		{
			reportProgress(values);
		}

		@Override
		protected final void onPostExecute(Boolean result)
		{
			boolean value = result;
			try
			{
				dismissProgress();
			} catch (IllegalStateException e)
			{
				// The dialog may no longer be dismissable at this point
			}

			if (value)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The path must match the one written in download(); FileProvider turns it into a
				// content URI under the given authority, and the grant flags let the installer
				// open it.
				Uri fileUri = FileProvider.getUriForFile(UpdateAppActivity.this, "com.talratec.android.tracker.provider",
						new File(Environment.getExternalStorageDirectory()
								.toString() + "/download/" + UpdateAppActivity.this.fileName));
				intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				startActivity(intent);
			} else
			{
				// Shows the update-failed message through the app's alert intent instead of
				// installing.
				startActivity(new AlertIntent(UpdateAppActivity.this, 1,
						UpdateAppActivity.this
						.getString(R.string.error_update_app_failed)
						, null));
			}
		}

		private Boolean download()
		{
			boolean value = false;
			HttpURLConnection c = null;
			FileOutputStream output = null;
			InputStream input = null;
			try
			{
				URL url = new URL(UpdateAppActivity.this.downloadUrl);
				c = (HttpURLConnection) url.openConnection();
				// Connecting may take up to 5 s and each read up to 15 s; a timeout throws, and
				// the download ends as a failure.
				c.setConnectTimeout(5000);
				c.setReadTimeout(15000);

				// getContentLength returns -1 when the server sends no length, and progress is
				// then never published.
				int fileLength = c.getContentLength();

				File path = new File(Environment.getExternalStorageDirectory()
					.toString() + "/download/");
				// Make sure the folder exists
				path.mkdirs();
				File file = new File(path, UpdateAppActivity.this.fileName);
				// The file has to stay directly inside the download folder
				File parent = file.getCanonicalFile()
					.getParentFile();
				// Canonical paths resolve ".." and links, so a fileName whose path parts lead
				// outside the download folder returns false before anything is written; the
				// finally block still disconnects.
				if (parent == null || !parent.equals(path.getCanonicalFile()))
					return false;
				output = new FileOutputStream(file);
				// download the file
				input = c.getInputStream();

				// read fills at most 1024 bytes and returns how many, so only count bytes are
				// written each round.
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1)
				{
					output.write(
						data, 0, count);
					total += count;

					if (fileLength > 0)
						publishProgress(Integer.valueOf((int) (total * 100 / fileLength)));
				}

				output.close();
				input.close();

				value = true;
			} catch (Exception e)
			{
				value = false;
			} catch (Throwable e)
			{
				value = false;
			} finally
			{
				// Closes again for the early-return and exception paths; close errors are ignored
				// so they cannot change the result.
				try
				{
					if (output != null)
						output.close();
				} catch (Exception e)
				{
					// ignore
				}
				try
				{
					if (input != null)
						input.close();
				} catch (Exception e)
				{
					// ignore
				}
				if (c != null)
					c.disconnect();
			}

			return value;
		}

		private void reportProgress(Integer... values)
		{
			// Only the first value is read; download() always publishes exactly one.
			updateProgress(values[0].intValue());
		}
	}
}
