/*
 * Shows the SIP call settings stored in a private SharedPreferences file and writes each change
 * back as soon as the user makes it. onCreate binds the views, fills every control from the stored
 * values or their defaults, and only then attaches the listeners. After that, user edits reach the
 * two onCheckedChanged methods or the two text watchers, which store the new value and set
 * reRegistrationNeeded. onClick opens and closes the three collapsible sections. An intent extra
 * can ask for the codec section to be opened on start.
 */
package com.alnetec;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

import com.alnetec.common.Account;
import com.alnetec.common.Common;
import com.alnetec.linphone.LinphonePreferences;

public class ActivitySettings extends DrawerActivityBase implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Value of the Common.Constants.INTENT_EXTRA_ACTION extra that makes onCreate open the codec
     * section once the screen is shown.
     */
    public static final String ACTION_EDIT_CODECS = "edit_codecs";
    RadioGroup rgCodecs;
    RadioGroup rgBitrate;
    Switch swDTMFAsRFC2833;
    Switch swDTMFAsSIPInfo;
    Switch swBackgroundMode;
    Switch swFilterUserAgent;
    Switch swSIPRandomPort;
    FrameLayout flExpandCodecs;
    FrameLayout flExpandBitrate;
    FrameLayout flExpandAdvanced;
    TextView tvExpandCodecs;
    TextView tvExpandBitrate;
    TextView tvExpandAdvanced;
    LinearLayout llCodecs;
    LinearLayout llBitrate;
    LinearLayout llAdvanced;
    /**
     * Both animations are shared by all three section arrows; rotateAnimation plays when a section
     * opens and rotateAnimationReverse when it closes.
     */
    RotateAnimation rotateAnimation;
    RotateAnimation rotateAnimationReverse;
    EditText etSIPPortToUse;
    EditText etCallerName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_settings);

        rgCodecs = (RadioGroup) findViewById(R.id.rgCodecs);
        rgBitrate = (RadioGroup) findViewById(R.id.rgBitrate);
        swDTMFAsRFC2833 = (Switch) findViewById(R.id.swDTMFAsRFC2833);
        swDTMFAsSIPInfo = (Switch) findViewById(R.id.swDTMFAsSIPInfo);
        swBackgroundMode = (Switch) findViewById(R.id.swBackgroundMode);
        swFilterUserAgent = (Switch) findViewById(R.id.swFilterUserAgent);
        swSIPRandomPort = (Switch) findViewById(R.id.swSIPRandomPort);
        flExpandCodecs = (FrameLayout) findViewById(R.id.flExpandCodecs);
        flExpandBitrate = (FrameLayout) findViewById(R.id.flExpandBitrate);
        flExpandAdvanced = (FrameLayout) findViewById(R.id.flExpandAdvanced);
        flExpandCodecs.setOnClickListener(this);
        flExpandBitrate.setOnClickListener(this);
        flExpandAdvanced.setOnClickListener(this);

        tvExpandCodecs = (TextView) findViewById(R.id.tvExpandCodecs);
        tvExpandBitrate = (TextView) findViewById(R.id.tvExpandBitrate);
        tvExpandAdvanced = (TextView) findViewById(R.id.tvExpandAdvanced);
        llCodecs = (LinearLayout) findViewById(R.id.llCodecs);
        llBitrate = (LinearLayout) findViewById(R.id.llBitrate);
        llAdvanced = (LinearLayout) findViewById(R.id.llAdvanced);

        etSIPPortToUse = (EditText) findViewById(R.id.etSIPPortToUse);
        etCallerName = (EditText) findViewById(R.id.etCallerName);

        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate90);
        rotateAnimationReverse = (RotateAnimation) AnimationUtils.loadAnimation(this, R.anim.rotate_reverse90);

        // Every read and write in this class uses this same file name with MODE_PRIVATE, so what
        // the listeners below store is what onCreate reads on the next visit.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences_file_name), MODE_PRIVATE);

        // The codec is stored as an int code that must match the codes written in
        // onCheckedChanged. A missing or unknown code shows OPUS, the same as CODEC_OPUS.
        int channelPreference = preferences.getInt(getString(R.string.pref_name_codec), Common.Constants.CODEC_OPUS);
        switch (channelPreference) {
            case Common.Constants.CODEC_G711a:
                rgCodecs.check(R.id.rbCodecsG711a);
                break;
            case Common.Constants.CODEC_G711u:
                rgCodecs.check(R.id.rbCodecsG711u);
                break;
            case Common.Constants.CODEC_G722:
                rgCodecs.check(R.id.rbCodecsG722);
                break;
            case Common.Constants.CODEC_OPUS:
            default:
                rgCodecs.check(R.id.rbCodecsOPUS);
                break;
        }
        // The listener is attached only after the saved choice is checked, so restoring it does
        // not call onCheckedChanged, store the value again or set reRegistrationNeeded; every
        // control below keeps the same order.
        rgCodecs.setOnCheckedChangeListener(this);

        int dataRate = preferences.getInt(getString(R.string.pref_name_bitrate), Common.Constants.BITRATE_64);
        switch (dataRate) {
            case Common.Constants.BITRATE_64:
                rgBitrate.check(R.id.rbBitrate64);
                break;
            case Common.Constants.BITRATE_128:
                rgBitrate.check(R.id.rbBitrate128);
                break;
            // A stored bitrate that matches neither code shows 64 but stays in storage as it is
            // until the user picks one of the two buttons.
            default:
                rgBitrate.check(R.id.rbBitrate64);
                break;
        }

        rgBitrate.setOnCheckedChangeListener(this);

        // When nothing has been saved yet, background mode, the user-agent filter and both DTMF
        // switches start on, and the random port switch starts off.
        boolean isBackgroundModeOn = preferences.getBoolean(getString(R.string.pref_name_background_mode), true);
        swBackgroundMode.setChecked(isBackgroundModeOn);
        swBackgroundMode.setOnCheckedChangeListener(this);

        boolean isFilterUserAgentEnabled = preferences.getBoolean(getString(R.string.pref_name_filter_user_agent), true);
        swFilterUserAgent.setChecked(isFilterUserAgentEnabled);
        swFilterUserAgent.setOnCheckedChangeListener(this);

        boolean dtmfAsRfc2833 = preferences.getBoolean(getString(R.string.pref_name_drmf_asrfc2833), true);
        swDTMFAsRFC2833.setChecked(dtmfAsRfc2833);
        swDTMFAsRFC2833.setOnCheckedChangeListener(this);

        boolean dtmfAsSipInfo = preferences.getBoolean(getString(R.string.pref_name_drmf_assipinfo), true);
        swDTMFAsSIPInfo.setChecked(dtmfAsSipInfo);
        swDTMFAsSIPInfo.setOnCheckedChangeListener(this);

        boolean isSipRandomPortSet = preferences.getBoolean(getString(R.string.pref_name_sip_random_port), false);
        swSIPRandomPort.setChecked(isSipRandomPortSet);
        // The fixed port field can only be edited while no random port is chosen; the switch
        // listener keeps the two in step after this.
        etSIPPortToUse.setEnabled(!isSipRandomPortSet);
        swSIPRandomPort.setOnCheckedChangeListener(this);

        // Empty when no name has been saved; the text is set before the watcher is added, so the
        // initial fill does not count as an edit.
        String callerName = preferences.getString(getString(R.string.pref_name_caller_name), "");
        etCallerName.setText(callerName);
        etCallerName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every typed character runs this whole block: the flag, a preference write, the
                // account update and the Linphone default username.
                reRegistrationNeeded = true;
                SharedPreferences preferences2 = getSharedPreferences(getString(R.string.shared_preferences_file_name), MODE_PRIVATE);
                preferences2.edit().putString(getString(R.string.pref_name_caller_name), s.toString()).apply();
                Account account = accountKeeper.getAccount();
                // The name given to Linphone is read back from the account after
                // setDisplayNameOrDefault, so it is whatever that method stored, not necessarily
                // the typed text.
                account.setDisplayNameOrDefault(ActivitySettings.this, s.toString());
                LinphonePreferences.instance().setDefaultUsername(account.getDisplayName());
            }
        });

        // Shows 5060 when no port has been saved; as with the name, the text is set before the
        // watcher so it is not stored again.
        int sipPortToUse = preferences.getInt(getString(R.string.pref_name_sip_number), 5060);
        etSIPPortToUse.setText(Integer.toString(sipPortToUse));
        etSIPPortToUse.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences_file_name), MODE_PRIVATE);
                // The flag is set even when the text does not parse, for example while the user
                // clears the field to empty.
                reRegistrationNeeded = true;
                int number = 5060;
                try {
                    // Text that is not an int, such as "" or "50a", throws here and the last
                    // stored port stays; any text that parses, such as "5070", is stored at once.
                    number = Integer.parseInt(s.toString());
                    preferences.edit().putInt(getString(R.string.pref_name_sip_number), number).apply();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        });

        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getStringExtra(Common.Constants.INTENT_EXTRA_ACTION);
            if (action != null) {
                // The click is posted 50 ms later, so it runs after onCreate has returned; it goes
                // through onClick like a user tap, so the section opens with its arrow animation.
                if (action.equals(ACTION_EDIT_CODECS)) {
                    flExpandCodecs.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            flExpandCodecs.performClick();
                        }
                    }, 50);
                }
            }

        }
    }

    /**
     * A section counts as closed only when GONE; any other visibility, INVISIBLE included, is
     * treated as open and gets hidden.
     */
    private void toggleSubsettingVisibility(LinearLayout llSubsetting, TextView tvArrow) {
        if (llSubsetting.getVisibility() == View.GONE) {
            llSubsetting.setVisibility(View.VISIBLE);
            tvArrow.startAnimation(rotateAnimation);
        } else {
            llSubsetting.setVisibility(View.GONE);
            tvArrow.startAnimation(rotateAnimationReverse);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the three frames registered in onCreate use this listener; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.flExpandCodecs:
                toggleSubsettingVisibility(llCodecs, tvExpandCodecs);
                break;
            case R.id.flExpandBitrate:
                toggleSubsettingVisibility(llBitrate, tvExpandBitrate);
                break;
            case R.id.flExpandAdvanced:
                toggleSubsettingVisibility(llAdvanced, tvExpandAdvanced);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences_file_name), MODE_PRIVATE);
        // Any change in either group sets the flag, a bitrate change included.
        reRegistrationNeeded = true;
        switch (group.getId()) {
            case R.id.rgCodecs:
                // The codes written here must match the switch in onCreate, or the saved choice
                // comes back as OPUS on the next visit.
                switch (checkedId) {
                    case R.id.rbCodecsG711a:
                        preferences.edit().putInt(getString(R.string.pref_name_codec), Common.Constants.CODEC_G711a).apply();
                        break;
                    case R.id.rbCodecsG711u:
                        preferences.edit().putInt(getString(R.string.pref_name_codec), Common.Constants.CODEC_G711u).apply();
                        break;
                    case R.id.rbCodecsOPUS:
                        preferences.edit().putInt(getString(R.string.pref_name_codec), Common.Constants.CODEC_OPUS).apply();
                        break;
                    case R.id.rbCodecsG722:
                        preferences.edit().putInt(getString(R.string.pref_name_codec), Common.Constants.CODEC_G722).apply();
                        break;
                }
                break;
            case R.id.rgBitrate:
                switch (checkedId) {
                    case R.id.rbBitrate64:
                        preferences.edit().putInt(getString(R.string.pref_name_bitrate), Common.Constants.BITRATE_64).apply();
                        break;
                    case R.id.rbBitrate128:
                        preferences.edit().putInt(getString(R.string.pref_name_bitrate), Common.Constants.BITRATE_128).apply();
                        break;
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences_file_name), MODE_PRIVATE);
        // The flag is set for every switch, background mode included.
        reRegistrationNeeded = true;
        switch (buttonView.getId()) {
            case R.id.swBackgroundMode:
                preferences.edit().putBoolean(getString(R.string.pref_name_background_mode), isChecked).apply();
                break;
            case R.id.swFilterUserAgent:
                preferences.edit().putBoolean(getString(R.string.pref_name_filter_user_agent), isChecked).apply();
                break;
            case R.id.swDTMFAsRFC2833:
                preferences.edit().putBoolean(getString(R.string.pref_name_drmf_asrfc2833), isChecked).apply();
                break;
            case R.id.swDTMFAsSIPInfo:
                preferences.edit().putBoolean(getString(R.string.pref_name_drmf_assipinfo), isChecked).apply();
                break;
            case R.id.swSIPRandomPort:
                preferences.edit().putBoolean(getString(R.string.pref_name_sip_random_port), isChecked).apply();
                etSIPPortToUse.setEnabled(!isChecked);
                // Setting the text to 5060 fires the port watcher, which stores 5060 as the SIP
                // port and sets the flag again; switching random port off leaves the field text as
                // it was.
                if (isChecked) {
                    etSIPPortToUse.setText(Integer.toString(5060));
                }
                break;
        }
    }

}
