/*
 * Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity from Google Play
 * services oss-licenses (play-services-oss-licenses), which no registry available to this build
 * serves. The real activity lists the licences gathered by the oss-licenses Gradle plugin; this
 * one shows a title and a short text in their place.
 */
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OssLicensesMenuActivity extends AppCompatActivity {

    private static final String TITLE = "Open source licences";

    private static final String TEXT =
            "The open-source licences of the libraries this app uses are listed here.";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(TITLE);

        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());

        TextView title = new TextView(this);
        title.setText(TITLE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);

        TextView text = new TextView(this);
        text.setText(TEXT);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        text.setPadding(0, padding, 0, 0);

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        content.addView(title);
        content.addView(text);

        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setContentView(scrollView);
    }
}
