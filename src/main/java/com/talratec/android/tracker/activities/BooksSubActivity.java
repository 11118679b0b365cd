/*
 * Shows the targets whose submittal belongs to one observation book, and drives loading of that
 * book's form and submittals through service intents whose results come back as broadcasts.
 * onCreate resolves the book and form, first from saved state, then from intent extras or the
 * TargetService, and starts a form request or asks first for navigation-target books.
 * handleBroadcast then chains the replies: a received form triggers a submittals request, received
 * submittals are stored, and a later broadcast closes the progress and rebuilds the list. The
 * targets list, book, form and showDialog are shared with the adapter and the listener classes,
 * and are saved across recreation.
 */
package com.talratec.android.tracker.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.TrackerConstants;
import com.talratec.android.tracker.dialogs.MultiChoiceDialogFragment;
import com.talratec.android.tracker.dialogs.SingleChoiceDialog;
import com.talratec.android.tracker.forms.Form;
import com.talratec.android.tracker.live.LiveErrorMessages;
import com.talratec.android.tracker.live.observation.intents.GetFormIntent;
import com.talratec.android.tracker.live.observation.intents.GetSubmittalsIntent;
import com.talratec.android.tracker.target.TargetService;
import com.talratec.android.tracker.target.intents.AddSubmittalsIntent;
import com.talratec.android.tracker.target.intents.DeleteObservationsFromBookIntent;
import com.talratec.android.tracker.target.intents.RemoveObservationBookIntent;
import com.talratec.android.tracker.target.model.BaseTarget;
import com.talratec.android.tracker.target.observation.ObservationBook;
import com.talratec.android.tracker.targetlist.TargetListAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class BooksSubActivity extends BaseFragmentActivity {
	
	private ListView listView;
	private TargetListAdapter adapter = null;
	/**
	 * Backing list handed to the adapter once; it is final so the adapter keeps this same
	 * instance, and reloadObservations refills it in place before notifying.
	 */
	private final ArrayList<BaseTarget> targets = new ArrayList<BaseTarget>();
	/**
	 * Package-private so the share, delete and download listener classes can read the book's id,
	 * status and location.
	 */
	ObservationBook book = null;
	private Form form = null;
	/**
	 * Makes the download prompt appear at most once, because it is cleared before the dialog is
	 * shown and saved in onSaveInstanceState.
	 */
	private boolean showDialog = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);


		//Toolbar setup
		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);
		myToolbar.showOverflowMenu();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		listView = (ListView)findViewById(android.R.id.list);

		// Restored values win over intent extras, so recreating the activity does not look the
		// book up again or refetch the form.
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("book")) {
				book = savedInstanceState.getParcelable("book");
			}
			if (savedInstanceState.containsKey("form")) {
				form = savedInstanceState.getParcelable("form");
			}
			if (savedInstanceState.containsKey("showDialog")) {
				showDialog = savedInstanceState.getBoolean("showDialog", true);
			}
		}

		// The adapter is built before the book is known; its book id and form are set afterwards.
		adapter = new TargetListAdapter(this, targets, 0, BooksSubActivity.class.getName());
		listView.setAdapter(adapter);

		if (book == null) {
			TargetService ts = TRSWApplication.getTargetService();
			if (ts != null) {
				// A missing "bookId" extra falls back to -1 before the lookup.
				int bookId = getIntent().getIntExtra("bookId", -1);
				book = ts.getObservationBook(bookId);
			}
		}
		
		if (book == null) {
			finish();
			return;
		}
		getSupportActionBar().setTitle(book.getLocation());
		adapter.setBookId(book.getBookId());

		// The form comes from saved state first, then the "form" extra; only if both are null is
		// it requested or the download prompt shown.
		if (form == null) {
			form = getIntent().getParcelableExtra("form");
			if (form == null) {
				if (book != null && book.isNavTarget()) {
					if (showDialog) {
						showDialog = false;
						String title = "";
						String message = "";
						if (book != null && book.getLocation() != null) {
							title = book.getLocation();
							message = getString(R.string.confirm_download_spatial_data, book.getLocation());
						}

						MultiChoiceDialogFragment alertDialog = MultiChoiceDialogFragment.newInstance(title,
								message, getString(R.string.general_yes), getString(R.string.general_no));
						alertDialog.setListener(new BooksSubActivityDownloadDataCallback(this));
						showFragmentOrDefer(alertDialog, "alertDialogDownloadSpatialData");
					}
				}
				else {
					// This progress dialog is not dismissed here; a later broadcast handler closes
					// it.
					showProgressDialog(getString(R.string.progress_loading));
					startService(new GetFormIntent(this, book.getStatus(), book.getLocation()));
				}
			}
		}
		if (form != null) {
			adapter.setForm(form);
		}

		// Added to the inherited intentFilter so these results reach handleBroadcast.
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_FORM");
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_GET_SUBMITTALS");
		intentFilter.addAction("com.talratec.android.target.ACTION_ADD_SUBMITTALS");
		intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_REMOVE_ALL_OBSERVATIONS_FROM_BOOK");
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_SHARE_BOOK");
		intentFilter.addAction("com.talratec.android.live.ACTION_LIVE_OBSERVATION_DELETE_BOOK");
		intentFilter.addAction("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_REMOVE");
	}

	@Override
	public final boolean handleBroadcast(int eventId, Context context, Intent intent) {
		// The base class gets first chance, and a true result from it means the broadcast counts
		// as handled here too.
		if (!super.handleBroadcast(eventId, context, intent)) {
			switch (TrackerConstants.actionCodes.get(intent.getAction())) {

			// Stores the received form and passes it to the adapter, then asks for this book's
			// submittals, keeping the progress dialog open. A failed request closes the progress
			// dialog and shows the error instead.
			case 274:
			{
				boolean success = intent.getBooleanExtra("success", false);
				int errorReason = intent.getIntExtra("errorReason", -1);
				if (!success) {
					dismissProgress();
					showErrorDialog(LiveErrorMessages.getObservationErrorMessage(context, errorReason));
					return true;
				}
				form = (Form) intent.getParcelableExtra("form");
				adapter.setForm(form);
				startService(new GetSubmittalsIntent(context, book.getStatus(), book.getName(), book.getBookId()));
				return true;
			}
			case 277:
			{
				boolean success = intent.getBooleanExtra("success", false);
				int errorReason = intent.getIntExtra("errorReason", -1);
				// On success the submittals are handed to AddSubmittalsIntent and the progress
				// stays open for the next broadcast.
				if (success) {
					ArrayList items = intent.getParcelableArrayListExtra("submittals");
					startService(new AddSubmittalsIntent(context, items, book.getBookId(), book.getStatus()));
				} else {
					// Error reason 5 also clears the book's observations before the error is
					// shown.
					if (errorReason == 5) {
						startService(new DeleteObservationsFromBookIntent(context, book.getBookId()));
					}
					dismissProgress();
					showErrorDialog(LiveErrorMessages.getObservationErrorMessage(context, errorReason));
				}
				return true;
			}
			// Closes the progress and rebuilds the list from the TargetService.
			case 128:
			{
				dismissProgress();
				reloadObservations();
				return true;
			}
			case 133:
			{
				finish();
				return true;
			}
			case 132:
			{
				reloadObservations();
				return true;
			}
			case 281:
			{
				boolean success = intent.getBooleanExtra("success", false);
				int errorReason = intent.getIntExtra("errorReason", -1);
				dismissProgress();
				if (success) {
					Toast.makeText(getApplicationContext(), getString(R.string.general_share_book_ok), Toast.LENGTH_LONG).show();
				} else {
					showErrorDialog(LiveErrorMessages.getObservationErrorMessage(context, errorReason));
				}
				return true;
			}
			// On success the book is also removed locally with the flag false.
			case 282:
			{
				boolean success = intent.getBooleanExtra("success", false);
				int errorReason = intent.getIntExtra("errorReason", -1);
				dismissProgress();
				if (success) {
					startService(new RemoveObservationBookIntent(this, book.getBookId(), false));
				} else {
					showErrorDialog(LiveErrorMessages.getObservationErrorMessage(context, errorReason));
				}
				return true;
			}
			default:
				break;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt every time the activity returns to the foreground, so targets added
		// elsewhere appear.
		reloadObservations();
		
	}

	@Override
	protected void onActivityResult(int requestCode,
			int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Null book or form is not written, so a restore only finds the keys that were set.
		if (book != null) {
			savedInstanceState.putParcelable("book", book);
		}
		if (form != null) {
			savedInstanceState.putParcelable("form", form);
		}
		savedInstanceState.putBoolean("showDialog", showDialog);
	}
	
	/**
	 * Walks every target in the TargetService and keeps those of kind 1024 or 2056 whose submittal
	 * carries this book's id; for book id 7, a target whose submittal has book id 7 is listed and
	 * one with 8 is not. Without a TargetService the list is left unchanged.
	 */
	private final void reloadObservations() {
		if (TRSWApplication.getTargetService() != null) {
			targets.clear();
			Iterator<BaseTarget> it = TRSWApplication.getTargetService().getTargetList().iterator();
			while (it.hasNext()) {
				BaseTarget t = (BaseTarget) it.next();
				if (t.matchesKind(1024)  ||
						t.matchesKind(2056)) {
					if (t.getSubmittal() != null &&
							t.getSubmittal().getBookId() == book.getBookId()) {
						targets.add(t);
					}
				}
			}
			adapter.notifyDataSetChanged();
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.book_menu, menu);
		boolean showItems = true;
		// Navigation-target books hide the new-observation and share items.
		if (book != null && book.isNavTarget()) {
			showItems = false;
		}
		if (!showItems) {
			//If the book is the spatial data book, we cannot create new observations
			//or share the book
			menu.findItem(R.id.menuitem_new_observation).setVisible(false);
			menu.findItem(R.id.menuitem_share_book).setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns true without calling super, so the menu built in onCreateOptionsMenu is shown as
		// it stands.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				// Starts TargetsSubActivity explicitly, passing on observation_return_type
				// (default 2), then finishes this activity.
				Intent intent = new Intent(this, TargetsSubActivity.class);
				intent.putExtra("mode", 0);
				intent.putExtra("targetType", 1024);
				intent.putExtra("observation_return_type", getIntent().getIntExtra("observation_return_type", 2));
				startActivity(intent);
				finish();
				return true;
			case R.id.menuitem_new_observation:
				if (TRSWApplication.getTargetService() != null) {
					Intent i = new Intent(this, AddObservationActivity.class);
					// Without a TargetService, form or book the selection is consumed without any
					// action.
					if (form != null && book != null) {
						i.putExtra("form", (Parcelable) form);
						i.putExtra("book", (Parcelable) book);
						startActivity(i);
					}
				}
				return true;
			case R.id.menuitem_book_settings:
				Intent i = new Intent(this, BookInfoActivity.class);
				i.putExtra("bookId", book.getBookId());
				i.putExtra("form", (Parcelable) form);
				startActivity(i);
				return true;
			case R.id.menuitem_share_book:
				// The two labels map to choices 0 and 1 in BooksSubActivityShareChoiceListener.
				String[] items = new String[] {
						getString(R.string.general_enter_share_name),
						getString(R.string.general_select_from_targets)
				};
				SingleChoiceDialog scd = SingleChoiceDialog.newAutoDismissChoice(getString(R.string.general_share), items, -1, getString(R.string.general_cancel));
				scd.setChoiceListener(new BooksSubActivityShareChoiceListener(this));
				showFragmentOrDefer(scd, "selectDialog");
				return true;
			case R.id.menuitem_delete_book:
				//Remove the book
				MultiChoiceDialogFragment alertDialog = MultiChoiceDialogFragment.newInstance(getString(R.string.general_remove),
						getString(R.string.general_remove_observation_book, book.getLocation()), getString(R.string.general_yes), getString(R.string.general_no));
				alertDialog.setListener(new BooksSubActivityRemoveBookCallback(this));
				showFragmentOrDefer(alertDialog, "alertDialogRemoveBook");					
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

}
