package com.talratec.android.tracker.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.support.v7.widget.Toolbar;
import com.talratec.android.tracker.activities.MapActivity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;
import com.talratec.android.tracker.R;
import android.widget.ListView;
import com.talratec.android.tracker.TRSWApplication;
import android.app.Activity;
import com.talratec.android.tracker.activities.AddBookActivity;
import com.talratec.android.tracker.activities.AddObservationActivity;
import com.talratec.android.tracker.target.observation.ObservationBook;
import org.robolectric.shadows.ShadowActivity;
import com.talratec.android.tracker.activities.BooksSubActivity;
import com.talratec.android.tracker.activities.BookInfoActivity;
import com.talratec.android.tracker.target.model.BaseTarget;
import java.util.Map;
import com.talratec.android.tracker.activities.TargetsSubActivity;
import com.talratec.android.tracker.target.intents.AddMyTrackPointIntent;
import com.talratec.android.tracker.target.intents.UpdateMyLiveData;
import com.talratec.android.tracker.target.track.TrackPoint;
import com.talratec.android.tracker.target.utils.DeviceInfo;
import com.talratec.android.tracker.utils.GeoPointGPS;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Observation books and their observations, kept on the live server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fi")
public class LiveBookJobsTest {

  static final String FORM = "<form lang=\"fi\"><id>77</id><title>Moose</title><layout_vbox><layout_hbox>"
      + "<field type=\"textline\" ifset=\"name\" required=\"true\"><name>name</name></field>"
      + "<field type=\"coordinates\" ifset=\"coordinates\"><name>coordinates</name></field>"
      + "</layout_hbox></layout_vbox></form>";

  private LiveTestSupport live;

  @Before
  public void setUp() throws Exception {
    live = new LiveTestSupport();
    live.server.addAccount("hunter", "secret");
    live.server.addBook("hunter", 77, "Moose 2026");
    live.server.addForm(77, "Moose", FORM);
  }

  @After
  public void tearDown() {
    live.stop();
  }

  /** Logs in and lists the books (TargetsSubActivity with targetType 1024). */
  private org.robolectric.android.controller.ActivityController<TargetsSubActivity> listBooks() throws Exception {
    Bundle account = new Bundle();
    account.putString("publishname", "hunter");
    account.putString("ownpasswd", "secret");
    live.listen("com.talratec.android.target.UPDATE_MY_LOCATION_LIVEDATA");
    live.app.startService(new UpdateMyLiveData(live.app, account));
    live.login("hunter", "secret");
    // the account stored, which the list asks its books for (without it the list asks none)
    live.runUntilBroadcast("com.talratec.android.target.UPDATE_MY_LOCATION_LIVEDATA");
    Intent open = new Intent(live.app, TargetsSubActivity.class);
    open.putExtra("targetType", 1024);
    open.putExtra("observation_return_type", 2);
    live.listen("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_ALL_ADDED");
    org.robolectric.android.controller.ActivityController<TargetsSubActivity> list = Robolectric.buildActivity(TargetsSubActivity.class, open).setup();
    // the books this list asked for, stored (a second list finds the first one's already there)
    live.runUntilBroadcast("com.talratec.android.target.ACTION_TARGET_OBSERVATION_BOOK_ALL_ADDED");
    return list;
  }

  /** Opens the book as a tap on its row in the books list does. */
  private BooksSubActivity openBook() throws Exception {
    listBooks().pause().stop();
    Intent open = new Intent(live.app, BooksSubActivity.class);
    open.putExtra("bookId", 77);
    open.putExtra("observation_return_type", 2);
    final BooksSubActivity book = Robolectric.buildActivity(BooksSubActivity.class, open).setup().get();
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return book.getSupportFragmentManager().findFragmentByTag("progressDialog") == null;
      }
    });
    return book;
  }

  /** The first text field of a form screen built from the form's fields (ids from 2 up). */
  private static EditText firstTextField(Activity screen) {
    for (int id = 2; id < 100; id++) {
      if (screen.findViewById(id) instanceof EditText) {
        return screen.findViewById(id);
      }
    }
    return null;
  }

  @Test
  public void bookCreatedFromTheFormIsListed() throws Exception {
    final TargetsSubActivity list = listBooks().get();

    list.onOptionsItemSelected(new RoboMenuItem(R.id.submenuitem_add_book));
    final ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        started[0] = shadowOf(list).getNextStartedActivityForResult();
        return started[0] != null && started[0].intent.getComponent().getClassName().equals(AddBookActivity.class.getName());
      }
    });
    final AddBookActivity form = Robolectric.buildActivity(AddBookActivity.class, started[0].intent).setup().get();
    firstTextField(form).setText("Bear 2026");
    form.findViewById(1).performClick(); // send
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return form.isFinishing();
      }
    });
    shadowOf(list).receiveResult(started[0].intent, shadowOf(form).getResultCode(), null);
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().getObservationManager().getBooks(2).size() == 2;
      }
    });

    ObservationBook created = null;
    for (Object b : TRSWApplication.getTargetService().getObservationManager().getBooks(2)) {
      if (((ObservationBook) b).getBookId() != 77) {
        created = (ObservationBook) b;
      }
    }
    assertEquals("Bear 2026", created.getLocation());
  }

  @Test
  public void openedBookListsItsObservations() throws Exception {
    live.server.addSubmittal(77, "61.5,25.25");

    BooksSubActivity book = openBook();

    assertEquals("Moose 2026", book.getSupportActionBar().getTitle());
    ListView rows = book.findViewById(android.R.id.list);
    assertEquals(1, rows.getAdapter().getCount());
    assertEquals(61.5, TRSWApplication.getTargetService().getTargetList().get(TRSWApplication.getTargetService().getTargetList().size() - 1).getLocation().getLatitude(), 1e-6);
  }

  @Test
  public void bookWhoseFormCannotBeLoadedSaysSo() throws Exception {
    live.server.addBook("hunter", 78, "Bear 2026");
    listBooks().pause().stop();
    Intent open = new Intent(live.app, BooksSubActivity.class);
    open.putExtra("bookId", 78);
    final BooksSubActivity book = Robolectric.buildActivity(BooksSubActivity.class, open).setup().get();
    live.runUntil(() -> book.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);

    assertTrue(book.getSupportFragmentManager().findFragmentByTag("errorDialog") != null);
  }

  @Test
  public void bookOpenedTwiceHoldsEachObservationOnce() throws Exception {
    live.server.addSubmittal(77, "61.5,25.25");
    live.server.addSubmittal(77, "61.6,25.35");

    openBook();
    openBook();

    assertEquals(2, observations(77).size());
  }

  @Test
  public void bookSettingsAskTheFormTheBookWasMadeWith() throws Exception {
    BooksSubActivity book = openBook();
    final int asked = live.server.getRequests().size();

    book.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_book_settings));
    final BookInfoActivity info = Robolectric.buildActivity(BookInfoActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
    live.runUntil(() -> info.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);

    // (the login's own requests may still come in between)
    assertTrue(live.server.getRequests().subList(asked, live.server.getRequests().size()).stream().anyMatch(r -> r.startsWith("getform action=getform&formid=77&")));
    assertNull(info.getSupportFragmentManager().findFragmentByTag("errorDialog"));
  }

  /** The dialog fragment shown under tag, once the screen has shown it. */
  private DialogFragment dialog(FragmentActivity screen, String tag) throws Exception {
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return true;
      }
    });
    return (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(tag);
  }

  private void yes(FragmentActivity screen, String tag) throws Exception {
    Object shown = dialog(screen, tag).getDialog();
    if (shown instanceof AlertDialog) {
      ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    } else {
      ((android.support.v7.app.AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
  }

  /** Shares the book under a typed share name from its menu. */
  private void share(final BooksSubActivity book, String to) throws Exception {
    book.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_share_book));
    shadowOf((AlertDialog) dialog(book, "selectDialog").getDialog()).clickOnItem(0);
    DialogFragment name = dialog(book, "dialogShareTargetEnterShareName");
    ((EditText) name.getDialog().findViewById(R.id.editText_text1)).setText(to);
    name.getDialog().findViewById(R.id.button_ok).performClick();
    live.runUntil(() -> book.getSupportFragmentManager().findFragmentByTag("progressDialog") == null);
  }

  @Test
  public void bookIsSharedUnderATypedNameWithAnAccount() throws Exception {
    live.server.addAccount("rex", "bark");
    BooksSubActivity book = openBook();

    share(book, "wolf");
    assertTrue(live.server.getShares().isEmpty());
    assertTrue(book.getSupportFragmentManager().findFragmentByTag("errorDialog") != null);
    share(book, "rex");

    assertEquals("[77>rex]", live.server.getShares().toString());
    assertEquals(book.getString(R.string.general_share_book_ok), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void deletedBookLeavesServerAndPhone() throws Exception {
    final BooksSubActivity book = openBook();

    book.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_delete_book));
    yes(book, "alertDialogRemoveBook");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return book.isFinishing();
      }
    });

    assertTrue(live.server.getRequests().contains("deletebook action=deletebook&bookid=77"));
    assertNull(TRSWApplication.getTargetService().getObservationBook(77));
    assertTrue(book.isFinishing());
  }

  /** Records an observation at the map's last point from the book's menu. */
  private AddObservationActivity record() throws Exception {
    // the point the map was last centred on, as MapTileManager remembers it
    live.app.getSharedPreferences("GeneralPreferences", 0).edit().putInt("mapLastReqPointCoordSys", 1)
        .putFloat("mapLastReqPointLat", 61.5f).putFloat("mapLastReqPointLon", 25.25f).commit();
    BooksSubActivity book = openBook();

    book.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_new_observation));
    Intent next = shadowOf(book).getNextStartedActivity();
    final AddObservationActivity form = Robolectric.buildActivity(AddObservationActivity.class, next).setup().get();
    firstTextField(form).setText("cow and calf");
    live.listen("com.talratec.android.target.ADD");
    form.findViewById(1).performClick(); // send
    live.runUntilBroadcast("com.talratec.android.target.ADD");
    return form;
  }

  @Test
  public void newObservationIsSentAndShownAtTheMapPoint() throws Exception {
    AddObservationActivity form = record();

    Map<String, String> sent = live.server.getSubmittals(77).get(0);
    assertEquals("cow and calf", sent.get("name"));
    assertEquals(61.5, Double.parseDouble(sent.get("coordinates").split(",")[0]), 1e-4);
    BaseTarget shown = observations(77).get(0);
    assertEquals(Integer.parseInt(sent.get("submittalid")), shown.getSubmittal().getId());
    assertEquals(25.25, shown.getLocation().getLongitude(), 1e-4);
    assertTrue(form.isFinishing());
  }

  /** Observation targets of the book. */
  private static List<BaseTarget> observations(int bookId) {
    List<BaseTarget> list = new ArrayList<BaseTarget>();
    for (BaseTarget t : TRSWApplication.getTargetService().getTargetList()) {
      if (t.getSubmittal() != null && t.getSubmittal().getBookId() == bookId) {
        list.add(t);
      }
    }
    return list;
  }

  /** An observation recorded with a line drawn point by point on the map (MapActivity in mode 2): the line goes with the observation. */
  @Test
  public void lineDrawnOnTheMapIsSentWithTheObservation() throws Exception {
    live.server.addForm(77, "Moose", "<form lang=\"fi\"><id>77</id><title>Moose</title><layout_vbox><layout_hbox>"
        + "<field type=\"line\" ifset=\"line\"><name>line</name></field></layout_hbox></layout_vbox></form>");
    BooksSubActivity book = openBook();
    book.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_new_observation));
    AddObservationActivity form = Robolectric.buildActivity(AddObservationActivity.class, shadowOf(book).getNextStartedActivity()).setup().get();
    lineSpinner(form).setSelection(1); // "Draw new"
    shadowOf(Looper.getMainLooper()).idle();

    MapActivity map = Robolectric.buildActivity(MapActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
    drawn(map);
    assertTrue(((Toolbar) map.findViewById(R.id.map_split_toolbar)).getMenu().findItem(R.id.menuitem_map_add_line_point).isVisible());
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_add_line_point));
    map.findViewById(R.id.map_view).scrollBy(200, 100); // the user pans the map
    drawn(map);
    // a track's points are told apart by their time (seconds)
    final int first = TRSWApplication.getServerTime();
    live.runUntil(() -> TRSWApplication.getServerTime() > first);
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_add_line_point));
    map.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_map_line_ok));

    Intent back = shadowOf(map).getNextStartedActivity();
    assertEquals(2, back.getParcelableArrayListExtra("linePoints").size());
    form = Robolectric.buildActivity(AddObservationActivity.class, back).setup().get();
    live.listen("com.talratec.android.target.ADD");
    form.findViewById(1).performClick(); // send
    live.runUntilBroadcast("com.talratec.android.target.ADD");

    String[] line = live.server.getSubmittals(77).get(0).get("line").split(";");
    assertEquals(3, line.length);
    assertEquals(2, observations(77).get(0).getTrack().getPoints().size());
  }

  private static Spinner lineSpinner(Activity screen) {
    for (int id = 2; id < 100; id++) {
      if (screen.findViewById(id) instanceof Spinner) {
        return screen.findViewById(id);
      }
    }
    return null;
  }

  /** Lays out and draws the screen once, as it is shown. */
  private static void drawn(Activity screen) {
    shadowOf(Looper.getMainLooper()).idle();
    View root = screen.getWindow().getDecorView();
    root.draw(new Canvas(Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888)));
  }

  @Test
  public void rescuePointsWithinTenKilometresBecomeTargets() throws Exception {
    live.server.addRescuePoint(61.05, 25.0);
    live.server.addRescuePoint(61.5, 25.0);
    Bundle account = new Bundle();
    account.putString("publishname", "hunter");
    live.app.startService(new UpdateMyLiveData(live.app, account));
    live.login("hunter", "secret");
    live.app.startService(new AddMyTrackPointIntent(live.app, new TrackPoint(64, new DeviceInfo(),
        new GeoPointGPS(TRSWApplication.getServerTime(), 61.0, 25.0, 100, 5, 0, 0))));
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return TRSWApplication.getTargetService().getTargetRepository().getLocation() != null;
      }
    });

    // the Targets list's rescue points, their book's row, then "download?" yes
    TargetsSubActivity list = Robolectric.buildActivity(TargetsSubActivity.class,
        live.openFromAllTab(live.app.getString(R.string.general_rescue_points))).setup().get();
    live.runUntil(() -> ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount() == 1);
    ListView books = list.findViewById(android.R.id.list);
    books.getAdapter().getView(0, null, books).findViewById(R.id.bookListItemRelativeLayout).performClick();
    final BooksSubActivity book = Robolectric.buildActivity(BooksSubActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    yes(book, "alertDialogDownloadSpatialData");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return book.getSupportFragmentManager().findFragmentByTag("progressDialog") == null;
      }
    });

    assertNull(book.getSupportFragmentManager().findFragmentByTag("progressDialog"));
    assertEquals(1, ((ListView) book.findViewById(android.R.id.list)).getAdapter().getCount());
    assertEquals(1, observations(12000).size());
    assertEquals(61.05, observations(12000).get(0).getLocation().getLatitude(), 1e-6);
  }

  @Test
  public void removedObservationIsDeletedOnTheServer() throws Exception {
    record();
    final BaseTarget shown = observations(77).get(0);
    Intent open = new Intent(live.app, com.talratec.android.tracker.activities.TargetOptionsActivity.class);
    open.putExtra("targetId", shown.getTargetId());
    FragmentActivity options = Robolectric.buildActivity(com.talratec.android.tracker.activities.TargetOptionsActivity.class, open).setup().get();

    options.onOptionsItemSelected(new RoboMenuItem(R.id.menuitem_remove));
    yes(options, "removeDialog");
    live.runUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return observations(77).isEmpty();
      }
    });

    assertTrue(live.server.getSubmittals(77).isEmpty());
    assertTrue(observations(77).isEmpty());
  }
}
