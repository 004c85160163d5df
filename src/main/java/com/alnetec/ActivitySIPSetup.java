/*
 * Edits the SIP account settings: name, password and domain, plus, under an expandable advanced
 * section, auth user id, proxy address, outbound proxy switch and UDP or TCP transport. onCreate
 * fills the views from shared preferences and then attaches listeners. Each later edit writes the
 * value both to the account held by the inherited accountKeeper and to preferences, and sets the
 * inherited reRegistrationNeeded flag. onPause calls the inherited preFinish before the framework
 * pause.
 */
package com.alnetec;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.alnetec.common.Common;
import com.alnetec.common.TextWatcherAfterTextChanged;

public class ActivitySIPSetup extends DrawerActivityBase
        implements CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {

    private final int DEBUG = 0;

    EditText etPassword, etDomain, etAccountName, etProxyAddress, etAuthUserId;
    Switch swUseOutboundProxy;
    /**
     * These animations turn the expand arrow when the advanced section opens or closes.
     */
    RotateAnimation rotate, rotateReverse;
    TextView tvExpand;
    FrameLayout flExpand;
    LinearLayout llAdvanced;
    RadioGroup rgSipTransport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_sipsetup);

        // The loaded animations are cast to RotateAnimation, so these anim resources must define a
        // rotate animation or the cast throws.
        rotate = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate90);
        rotateReverse = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_reverse90);

        this.tvExpand = (TextView) findViewById(R.id.tvExpand);
        this.etAccountName = (EditText) findViewById(R.id.etAccountName);
        this.etPassword = (EditText) findViewById(R.id.etPassword);
        this.etDomain = (EditText) findViewById(R.id.etDomain);

        // Stored strings are read with a null default and copied into a view only when present, so
        // a missing key leaves the field as the layout defines it.
        final SharedPreferences sharedPreferences = Common.getPreferences(this);
        String sipLogin = sharedPreferences.getString(getString(R.string.account_name), null);
        if (sipLogin != null) etAccountName.setText(sipLogin);
        String sipPassword = sharedPreferences.getString(getString(R.string.account_password), null);
        if (sipPassword != null) etPassword.setText(sipPassword);
        String sipDomain = sharedPreferences.getString(getString(R.string.account_domain), null);
        if (sipDomain != null) etDomain.setText(sipDomain);

        this.flExpand = (FrameLayout) findViewById(R.id.flExpand);
        flExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAdvancedVisibility();
            }
        });
        this.llAdvanced = (LinearLayout) findViewById(R.id.llAdvanced);
        this.etAuthUserId = (EditText) findViewById(R.id.etAuthUsername);
        this.etProxyAddress = (EditText) findViewById(R.id.etProxyAddress);
        this.rgSipTransport = (RadioGroup) findViewById(R.id.rgSipTransport);
        this.swUseOutboundProxy = (Switch) findViewById(R.id.swUseOutboundProxy);

        String sipAuthId = sharedPreferences.getString(getString(R.string.account_auth_userid), null);
        if (sipAuthId != null) etAuthUserId.setText(sipAuthId);
        // An absent transport key reads as UDP.
        int sipTransport = sharedPreferences.getInt(getString(R.string.account_sip_transport), Common.Constants.SIP_TRANSPORT_UDP);
        // Any stored value other than TCP shows as UDP.
        if (sipTransport != Common.Constants.SIP_TRANSPORT_TCP) rgSipTransport.check(R.id.rbTransportUDP);
        else rgSipTransport.check(R.id.rbTransportTCP);
        // The listener is attached after the initial check, so restoring the stored transport
        // neither flags re-registration nor rewrites preferences.
        rgSipTransport.setOnCheckedChangeListener(this);
        String sipProxy = sharedPreferences.getString(getString(R.string.account_proxy_address), null);
        if (sipProxy != null) etProxyAddress.setText(sipProxy);

        boolean useProxy = sharedPreferences.getBoolean(getString(R.string.account_use_proxy), false);
        swUseOutboundProxy.setChecked(useProxy);

        // Same ordering as the transport group: setChecked runs before the listener exists.
        swUseOutboundProxy.setOnCheckedChangeListener(this);

        // Text watchers are added only after every field is filled from preferences; added
        // earlier, each setText above would flag re-registration and write the loaded value back.
        // Each watcher fires on every edit, so typing a ten-letter password makes ten account
        // updates and ten asynchronous preference writes.
        etPassword.addTextChangedListener(new TextWatcherAfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                reRegistrationNeeded = true;
                accountKeeper.getAccount().setPassword(s.toString());
                sharedPreferences.edit().
                        putString(getString(R.string.account_password), s.toString()).
                        apply();
            }
        });

        etAccountName.addTextChangedListener(new TextWatcherAfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                reRegistrationNeeded = true;
                accountKeeper.getAccount().setName(s.toString());
                sharedPreferences.edit().
                        putString(getString(R.string.account_name), s.toString()).
                        apply();
            }
        });

        etDomain.addTextChangedListener(new TextWatcherAfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                reRegistrationNeeded = true;
                accountKeeper.getAccount().setDomain(s.toString());
                sharedPreferences.edit().
                        putString(getString(R.string.account_domain), s.toString()).
                        apply();
            }
        });

        etAuthUserId.addTextChangedListener(new TextWatcherAfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                reRegistrationNeeded = true;
                accountKeeper.getAccount().setAuthUserId(s.toString());
                sharedPreferences.edit().
                        putString(getString(R.string.account_auth_userid), s.toString()).
                        apply();
            }
        });

        etProxyAddress.addTextChangedListener(new TextWatcherAfterTextChanged() {
            @Override
            public void afterTextChanged(Editable s) {
                reRegistrationNeeded = true;
                accountKeeper.getAccount().setProxyAddress(s.toString());
                sharedPreferences.edit().
                        putString(getString(R.string.account_proxy_address), s.toString()).
                        apply();
            }
        });
    }

    /**
     * Any visibility other than GONE, including INVISIBLE, counts as open and gets hidden; only a
     * GONE section is shown.
     */
    private void toggleAdvancedVisibility() {
        if (llAdvanced.getVisibility() == View.GONE) {
            llAdvanced.setVisibility(View.VISIBLE);
            tvExpand.startAnimation(rotate);
        } else {
            llAdvanced.setVisibility(View.GONE);
            tvExpand.startAnimation(rotateReverse);
        }
    }

    @Override
    protected void onPause() {
        // Runs the inherited preFinish on every pause, not only when the activity finishes.
        preFinish();
        super.onPause();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences sp = Common.getPreferences(this);
        reRegistrationNeeded = true;
        if (buttonView.getId() == R.id.swUseOutboundProxy) {
            sp.edit().putBoolean(getString(R.string.account_use_proxy), isChecked).apply();
            accountKeeper.getAccount().setUseOutboundProxy(isChecked);
            accountKeeper.getAccount().setProxyAddress(isChecked ? etProxyAddress.getText().toString() : null);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences sp = Common.getPreferences(this);
        // An id that matches neither button stores UDP.
        int sipTransport = Common.Constants.SIP_TRANSPORT_UDP;
        reRegistrationNeeded = true;
        switch (checkedId) {
            case R.id.rbTransportUDP:
                sipTransport = Common.Constants.SIP_TRANSPORT_UDP;
                break;
            case R.id.rbTransportTCP:
                sipTransport = Common.Constants.SIP_TRANSPORT_TCP;
                break;
        }
        sp.edit().
                putInt(getString(R.string.account_sip_transport), sipTransport).
                apply();
        accountKeeper.getAccount().setSipTransport(sipTransport);
    }
}
