/*
 * Shows the about screen. The version label is set once when the view is built. The contact text
 * from Common.getAboutText is reloaded on every resume, and its links are made tappable.
 */
package com.alnetec;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.alnetec.common.Common;

public class ActivityAbout extends DrawerActivityBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_about);

        TextView versionText = (TextView) findViewById(R.id.tvVersion);
        versionText.setText("1.2.756");
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView tv = (TextView) findViewById(R.id.tvContactInfo);
        CharSequence about = Common.getAboutText(ActivityAbout.this);
        tv.setText(about);
        // Without a link movement method, links in the text would still render but would not react
        // to taps.
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
