/*
 * Shown when no contacts exist. Tapping the add area opens the contacts screen and finishes this
 * one, so going back does not return here.
 */
package com.alnetec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ActivityMain_NoActiveAccount extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_home_no_active_account);

        View addBtn = findViewById(R.id.flAddAccount);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMain_NoActiveAccount.this, ActivityContacts.class);
                startActivity(intent);
                finish();
            }
        });

    }

}
