/*
 * Renders text containing "--" markers as a bulleted list through HTML; the constructor converts
 * the text once, and text set later is only converted when formatBullets is called again.
 */
package com.talratec.android.tracker.views.utils;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

public class BulletTextView extends AppCompatTextView {
    public BulletTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public BulletTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        formatBullets();
    }

    public final void formatBullets() {
        String text = (String) this.getText();

        if (text != null && text.contains("--")) {
            setBulletText(text);
        }
    }

    private void setBulletText(String text) {
        String html = replaceDashesWithBullets(insertLineBreaks(text));
        setText(Html.fromHtml(html));
    }

    private static String insertLineBreaks(String text) {
        // Example: "a--b--c" becomes "a<br/><br/>--b<br/><br/>--c", and dropping the first break
        // gives "a<br/>--b<br/><br/>--c", so the first item sits one line below the lead text and
        // later items are a blank line apart.
        return text.replace("--", "<br/><br/>--").replaceFirst("<br/>", "");
    }

    private static String replaceDashesWithBullets(String text) {
        return text.replace("--", "&#8226;");
    }
}
