/*
 * First step of a problem report: lists the kinds of problem and opens ReportAProblemConfirm for
 * the tapped one with its key as "typeKey". The texts ReportAProblemConfirm shows are read from
 * the application's Localization, which this screen fills from the app's resources when nothing
 * has filled it yet.
 */
package com.talratec.android.tracker.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.talratec.android.tracker.R;
import com.talratec.android.tracker.TRSWApplication;
import com.talratec.android.tracker.utils.Localization;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class ReportAProblem extends BaseFragmentActivity implements AdapterView.OnItemClickListener {

  private Localization strings = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (!getAppReady()) {
      return;
    }
    setContentView(R.layout.list);
    Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
    setSupportActionBar(toolbar);
    toolbar.showOverflowMenu();
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setTitle(R.string.general_report_a_problem);

    String[] labels = getResources().getStringArray(R.array.report_a_problem_types);
    strings = TRSWApplication.getSettingsHelper();
    if (strings != null && !strings.isLoaded()) {
      loadStrings(strings, labels);
    }

    ListView listView = (ListView) findViewById(android.R.id.list);
    listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
    listView.setOnItemClickListener(this);
  }

  /**
   * The problem kinds (key to label, in list order) and the texts of ReportAProblemConfirm under
   * the keys it reads.
   */
  private void loadStrings(Localization localization, String[] labels) {
    String[] keys = getResources().getStringArray(R.array.report_a_problem_type_keys);
    Hashtable<String, String> types = new Hashtable<String, String>();
    for (int i = 0; i < keys.length && i < labels.length; i++) {
      types.put(keys[i], labels[i]);
    }
    Hashtable<String, String> texts = new Hashtable<String, String>();
    texts.put("page_title_describe_the_problem", getString(R.string.report_a_problem_describe_title));
    texts.put("button_send", getString(R.string.general_send));
    texts.put("button_cancel", getString(R.string.general_cancel));
    texts.put("list_title_email", getString(R.string.general_email));
    texts.put("help_describe_the_problem", getString(R.string.report_a_problem_describe_help));
    texts.put("thank_you_for_feedback", getString(R.string.report_a_problem_sent));
    localization.setStrings(texts);
    localization.setLocalization(new ArrayList<String>(Arrays.asList(keys)), types);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    Intent intent = new Intent(this, ReportAProblemConfirm.class);
    intent.putExtra("typeKey", strings != null ? strings.getStringAt(position) : null);
    startActivity(intent);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
