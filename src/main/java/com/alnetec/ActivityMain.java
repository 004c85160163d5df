/*
 * Home screen of a Linphone-based SIP phone. It loads the active contact and drives one connect
 * button that calls, answers, cancels or hangs up, plus mute, a DTMF keypad, a playback-level bar
 * and a SIP registration indicator. On each resume it becomes the AuthorizationManager listener,
 * runs authenticate, starts LinphoneService when needed and attaches a LinphoneCoreListener. That
 * listener's callState callback funnels into reactOnCallState, which sets callState through
 * setUpViewConnect, shows or dismisses the incoming-call dialog, filters calls by remote headers
 * and starts or stops the level timer. onPause and onStop detach these listeners, and the dialog's
 * answer comes back through onResult.
 */
package com.alnetec;

import android.Manifest;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alnetec.common.Account;
import com.alnetec.common.AccountKeeper;
import com.alnetec.common.Common;
import com.alnetec.common.Contact;
import com.alnetec.common.Contacts;
import com.alnetec.common.RunnableDtmfPinSender;
import com.alnetec.fonts.Typefaces;
import com.alnetec.linphone.LinphoneManager;
import com.alnetec.linphone.LinphonePreferences;
import com.alnetec.linphone.LinphoneService;
import com.alnetec.linphone.LinphoneUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.ErrorInfo;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneChatMessage;
import org.linphone.core.LinphoneChatRoom;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreListenerBase;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.PayloadType;
import org.linphone.core.Reason;

/**
 * Acts as the click handler for every button and keypad key, as the incoming dialog's result
 * listener (onResult), and as the receiver of registration events and retry countdown ticks from
 * AuthorizationManager.
 */
public class ActivityMain extends DrawerActivityBase implements View.OnClickListener, DialogIncomingReceived.Listener,
		AuthorizationManager.AuthorizationListener {

	/**
	 * When the creating intent carries this action, onCreate calls refreshAccounts, so all proxy
	 * configs are removed before the first onResume re-authenticates.
	 */
	public static final String ACTION_REMOVE_REGISTERS = "com.alnetec.ActivityMain.ACTION_REMOVE_REGISTERS";
	private static final String TAG = "AlnetecMain";

	/**
	 * Set in onResume and cleared in onPause, so instance() returns null and isOnBackground is
	 * true whenever the activity is not in the foreground.
	 */
	private static ActivityMain instance;
	private static boolean isOnBackground;

	private LinphonePreferences linphonePreferences;

	/**
	 * Static, so it outlives a single activity instance. It holds the name and number last shown
	 * for a running call, which lets a recreated screen show the same caller again.
	 */
	static Contact lastActiveCallContact = new Contact();
	Contact contact;
	Contacts contacts;
	Typeface fa;

	private Handler   handler = new Handler();
	private TextView  tvContactName, tvContactNumber;
	private Button    btnConnect, btnMute;
	private boolean   isOutgoing = false;
	/**
	 * Written only by setUpViewConnect. updateMuteButton trusts the core's mute flag only while
	 * this is STATE_IN_CALL.
	 */
	private int       callState  = STATE_NO_CALL;
	public static final int STATE_NO_CALL = 0, STATE_OUTGOING = 1, STATE_INCOMING = 2, STATE_IN_CALL = 3;

	// sip status related members
	private enum SIPState {CONNECTED, CONNECTING, FAILED;}


	/**
	 * Created in onResume only when null, and removed and nulled in onStop, so each start cycle
	 * registers exactly one listener with the core.
	 */
	private LinphoneCoreListenerBase mListener = null;
	/**
	 * Read from preferences in onCreate with a default of true. When false, applyFilter accepts
	 * every call.
	 */
	private boolean filterUserAgent = true;

	private TextView tvSIPSign, tvSIPText;
	private LinearLayout llSIP;

	private ProgressBar pbMicLoudness;
	/**
	 * Start inverted so that the first volume sample replaces both extremes.
	 */
	private float   micSoundMin = Float.MAX_VALUE, micSoundMax = -Float.MAX_VALUE;
	private final int MIC_MIN = -40, MIC_MAX = 0;
	/**
	 * 100 / 40 = 2.5, which maps the range -40..0 onto progress 0..100.
	 */
	private final float MULTIPLIER = 100f / Math.abs(MIC_MIN);
	private boolean            isMicUpdaterRunning = false;//true if mic is in progress and needs to be updated periodically
	/**
	 * tick_counter counts 100 ms ticks and is reset every 10 ticks. restart_counter counts
	 * finished 10-minute laps, so total elapsed time is laps * 600000 plus the time elapsed in the
	 * current lap.
	 */
	long                       tick_counter        = 0;
	long                       restart_counter     = 0;
	final int                  TIME_TO_RESTART     = 10 * 60 * 1000;
	/**
	 * A 10-minute countdown that ticks every 100 ms. onFinish counts the lap and starts it again,
	 * so it keeps running until stopMicUpdater or onDestroy cancels it.
	 */
	CountDownTimer cdtimer                         = new CountDownTimer(TIME_TO_RESTART, 100) {

		// Runs every 100 ms. It logs a watchdog analytics event roughly once per second even when
		// there is no call, then maps the current call's play volume onto the progress bar.
		public void onTick(long millisUntilFinished) {
			tick_counter++;
			LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
			if (linphoneCore == null) {
				return;
			}

			LinphoneCall linphoneCall = linphoneCore.getCurrentCall();

			// This check sits before the null-call return, so the call state (or its absence) is
			// reported every 10th tick whether or not a call exists.
			if (tick_counter >= 10) {
				tick_counter = 0;
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "call == null: " + (linphoneCall == null) + "; state:" + (linphoneCall == null ? null : linphoneCall.getState()));
				// Total elapsed ms across laps. For example, in the second lap with 4000 ms left:
				// 600000 - 4000 + 1 * 600000 = 1196000.
				bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "" + (TIME_TO_RESTART - millisUntilFinished + restart_counter * TIME_TO_RESTART));
				bundle.putString(FirebaseAnalytics.Param.CHARACTER, "p" + Build.MANUFACTURER + "m" + Build.MODEL + "v" + Build.VERSION.SDK_INT);
				mFirebaseAnalytics.logEvent("watch_dog", bundle);
			}
			if (linphoneCall == null) {
				return;
			}
			// Worked values: -10 gives (-10 + 40) * 2.5 = 75, -50 is clamped to 0, and +3 is
			// clamped to 100.
			float volume = linphoneCall.getPlayVolume();
			if (volume > micSoundMax) {
				micSoundMax = volume;
			}
			if (volume < micSoundMin) {
				micSoundMin = volume;
			}
			float val = 0;
			// only showing values in range from MIC_MIN to MIC_MAX
			// for -20 yields 50, while for -40 yields 0
			if (volume < MIC_MIN) {
				val = 0;
			} else if (volume > MIC_MAX) {
				val = 100;
			} else {
				val = (volume - MIC_MIN) * MULTIPLIER;
			}
			pbMicLoudness.setProgress(Math.round(val));
		}

		public void onFinish() {
			restart_counter++;
			cdtimer.start();
		}
	};
	/**
	 * Cached mute choice. It is pushed to the core on the incoming and outgoing states, so a mute
	 * set before a call carries into that call.
	 */
	private boolean            isMicMuted          = false;// true when mic is muted
	private boolean            isDtmfOn            = false;
	/**
	 * Passed to reactOnCallState as fromOnResume only on the first resume after creation. Every
	 * later resume passes false.
	 */
	boolean                    firstResumeSinceCreation = true;
	private LinearLayout       llCall;
	private TextView           tvDTMF;
	private FrameLayout        flDtmf_container;
	private FrameLayout        flDtmf1, flDtmf2, flDtmf3, flDtmf4, flDtmf5, flDtmf6, flDtmf7, flDtmf8, flDtmf9, flDtmf_asterisk,
			flDtmf0, flDtmf_pound;
	private DialogFragment     dialogIncoming      = null;
	/**
	 * dtmf_sent keeps the PIN from being sent twice in one call. firstStreamsRunningFromTheCall
	 * limits contact and PIN handling to the first StreamsRunning. resetOnCallEnd restores both.
	 */
	private boolean            dtmf_sent           = false;
	private boolean            firstStreamsRunningFromTheCall = true;
	/**
	 * Stored only when the state becomes FAILED. The retry countdown text reuses it.
	 */
	private String             lastCause           = null;
	private FirebaseAnalytics  mFirebaseAnalytics;

	/**
	 * The flag lets reactOnCallState and resetOnCallEnd skip starting an already running timer or
	 * stopping an idle one.
	 */
	private void startMicUpdater() {
		isMicUpdaterRunning = true;
		cdtimer.start();
	}

	/**
	 * Cancelling also resets the bar to 0, so no stale level stays visible after a call.
	 */
	private void stopMicUpdater() {
		isMicUpdaterRunning = false;
		cdtimer.cancel();
		pbMicLoudness.setProgress(0);
	}

	public static ActivityMain instance() {
		return instance;
	}

	public static boolean isOnBackground() {
		return isOnBackground;
	}

	@Override
	protected boolean isHome() {
		return true;
	}

	/**
	 * Swaps the call controls for the keypad. The flag makes repeated calls harmless, and
	 * turnDtmfOff is the mirror operation.
	 */
	private void turnDtmfOn() {
		if (isDtmfOn) {
			return;
		}
		llCall.setVisibility(View.GONE);
		flDtmf_container.setVisibility(View.VISIBLE);
		isDtmfOn = true;
	}

	private void turnDtmfOff() {
		if (!isDtmfOn) {
			return;
		}
		flDtmf_container.setVisibility(View.GONE);
		llCall.setVisibility(View.VISIBLE);
		isDtmfOn = false;
	}

	/**
	 * The local variable shadows the field. Outside a live call it shows the cached choice; during
	 * a call it shows the core's real state, which may differ if the mute was changed elsewhere.
	 */
	private void updateMuteButton() {
		LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		boolean isMicMuted = this.isMicMuted;// by default using locally cached value
		if (linphoneCore != null && linphoneCore.isIncall() && callState == STATE_IN_CALL) {
			isMicMuted = linphoneCore.isMicMuted();// update from linphone core
		}

		btnMute.setText(isMicMuted ? R.string.btn_mute_on : R.string.btn_mute_off);
	}

	/**
	 * Order matters here. If no usable contact is found, the screen redirects to
	 * ActivityMain_NoActiveAccount and returns before any view lookup, so later code can assume
	 * contact is non-null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_home);

		// Only the permissions not yet granted are requested, all in one request; nothing waits
		// for the answer.
		List<String> permissionsToRequest = new ArrayList<>(2);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
			permissionsToRequest.add(Manifest.permission.RECORD_AUDIO);
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			permissionsToRequest.add(Manifest.permission.CALL_PHONE);
		}
		if (permissionsToRequest.size() > 0) {
			ActivityCompat.requestPermissions(this, permissionsToRequest.toArray(new String[]{}), 23421);
		}

		SharedPreferences preferences = getSharedPreferences(getString(R.string.shared_preferences_file_name), Context.MODE_PRIVATE);
		filterUserAgent = preferences.getBoolean(getString(R.string.pref_name_filter_user_agent), true);

		int activeContactNumber = preferences.getInt(getString(R.string.pref_name_active_contact_number), 0);

		contacts = Common.loadContactList(this);
		// A negative index, or one greater than the list size, falls back to the first contact.
		if (activeContactNumber < 0 || (contacts != null && activeContactNumber > contacts.size())) {
			activeContactNumber = 0;
		}
		if (contacts == null || contacts.size() <= 0 || contacts.get(activeContactNumber) == null) {
			Intent intent = new Intent(this, ActivityMain_NoActiveAccount.class);
			startActivity(intent);
			finish();
			return;
		}

		contact = contacts.get(activeContactNumber);
		tvHome.setVisibility(View.INVISIBLE);

		btnConnect = (Button) findViewById(R.id.btnConnect);
		btnMute = (Button) findViewById(R.id.btnMute);
		llSIP = (LinearLayout) findViewById(R.id.llSIP);
		tvSIPSign = (TextView) findViewById(R.id.tvSIPSign);
		tvSIPText = (TextView) findViewById(R.id.tvSIPText);
		tvDTMF = (TextView) findViewById(R.id.tvDTMF);
		tvContactName = (TextView) findViewById(R.id.tvContactName);
		tvContactNumber = (TextView) findViewById(R.id.tvContactNumber);
		pbMicLoudness = (ProgressBar) findViewById(R.id.pbMicLoudness);
		llCall = (LinearLayout) findViewById(R.id.llCall);
		flDtmf_container = (FrameLayout) findViewById(R.id.flDtmf_container);
		flDtmf0 = (FrameLayout) findViewById(R.id.flDtmf0);
		flDtmf1 = (FrameLayout) findViewById(R.id.flDtmf1);
		flDtmf2 = (FrameLayout) findViewById(R.id.flDtmf2);
		flDtmf3 = (FrameLayout) findViewById(R.id.flDtmf3);
		flDtmf4 = (FrameLayout) findViewById(R.id.flDtmf4);
		flDtmf5 = (FrameLayout) findViewById(R.id.flDtmf5);
		flDtmf6 = (FrameLayout) findViewById(R.id.flDtmf6);
		flDtmf7 = (FrameLayout) findViewById(R.id.flDtmf7);
		flDtmf8 = (FrameLayout) findViewById(R.id.flDtmf8);
		flDtmf9 = (FrameLayout) findViewById(R.id.flDtmf9);
		flDtmf_asterisk = (FrameLayout) findViewById(R.id.flDtmf_asterisk);
		flDtmf_pound = (FrameLayout) findViewById(R.id.flDtmf_pound);

		llSIP.setOnClickListener(this);
		flDtmf0.setOnClickListener(this);
		flDtmf1.setOnClickListener(this);
		flDtmf2.setOnClickListener(this);
		flDtmf3.setOnClickListener(this);
		flDtmf4.setOnClickListener(this);
		flDtmf5.setOnClickListener(this);
		flDtmf6.setOnClickListener(this);
		flDtmf7.setOnClickListener(this);
		flDtmf8.setOnClickListener(this);
		flDtmf9.setOnClickListener(this);
		flDtmf_asterisk.setOnClickListener(this);
		flDtmf_pound.setOnClickListener(this);

		// The icon font is applied to the buttons and the SIP sign only when it loads.
		fa = Typefaces.get(this, "font_awesome_solid_900.ttf");
		if (fa != null) {
			btnConnect.setTypeface(fa);
			btnMute.setTypeface(fa);
			tvSIPSign.setTypeface(fa);

		}
		tvContactName.setText(contact.getName());
		tvContactNumber.setText(contact.getNumber());


		tvDTMF.setOnClickListener(this);
		btnConnect.setOnClickListener(this);
		btnMute.setOnClickListener(this);

		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_REMOVE_REGISTERS.equals(action)) {
				refreshAccounts();
			}
		}

		updateMuteButton();
		this.linphonePreferences = LinphonePreferences.instance();

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		Account account = AccountKeeper.getInstance().getAccount();
		// The SIP indicator is hidden while the stored account lacks a name or a domain, because
		// there is nothing to register.
		if (account.getName() == null || account.getDomain() == null || account.getName().equals("") || account.getDomain().equals("")) {
			llSIP.setVisibility(View.INVISIBLE);
		} else {
			llSIP.setVisibility(View.VISIBLE);
		}

		AuthorizationManager.getInstance().clearRetryNumber();
	}

	/**
	 * With overwrite false, full first-time defaults are written, and core limits are set when the
	 * core exists. With overwrite true, only the preference-driven values (DTMF modes, background
	 * mode, SIP port, codec and bitrate) are reapplied.
	 */
	private void setLinphoneDefaults(boolean overwrite) {
		if (!overwrite) {
			linphonePreferences.setDebugEnabled(true);
			linphonePreferences.setStunServer("stun.alnetec.com");
			linphonePreferences.setIceEnabled(false);
			linphonePreferences.setTurnEnabled(false);
			linphonePreferences.useIpv6(false);
			linphonePreferences.setMediaEncryption(LinphoneCore.MediaEncryption.None);
			linphonePreferences.enableAdaptiveRateControl(true);
			linphonePreferences.setAutoStart(false);
			linphonePreferences.setDefaultUsername(getString(R.string.account_display_name_default));
			linphonePreferences.setDefaultDisplayName(getString(R.string.account_display_name_default));
			linphonePreferences.setPushNotificationEnabled(false);
			linphonePreferences.setServiceNotificationVisibility(false);
		}
		SharedPreferences preferences = Common.getPreferences(this);
		linphonePreferences.sendDtmfsAsRfc2833(preferences.getBoolean(getString(R.string.pref_name_drmf_asrfc2833), true));
		linphonePreferences.sendDTMFsAsSipInfo(preferences.getBoolean(getString(R.string.pref_name_drmf_assipinfo), true));
		boolean isSelected = preferences.getBoolean(getString(R.string.pref_name_background_mode), true);
		linphonePreferences.setBackgroundModeEnabled(isSelected);
		boolean useRandomPort = preferences.getBoolean(getString(R.string.pref_name_sip_random_port), false);
		linphonePreferences.useRandomPort(useRandomPort);
		// Defaults to 5060, and it is applied only when random port use is off.
		int sipPortNumber = preferences.getInt(getString(R.string.pref_name_sip_number), 5060);
		if (!useRandomPort) {
			linphonePreferences.setSipPort(sipPortNumber);
		}
		LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (linphoneCore != null) {
			if (!overwrite) {
				// Audio RTP ports stay within 7200..7299, and at most 2 simultaneous calls are
				// allowed, which leaves room for an incoming call during an active one.
				linphoneCore.setAudioPortRange(7200, 7299);
				linphoneCore.setMaxCalls(2);
				linphoneCore.setPrimaryContact(accountKeeper.getAccount().getDisplayName(), linphoneCore.getPrimaryContact());
			}
			// CODEC_OPUS matches no case in setPayloadType, so by default it takes the OPUS branch.
			// The bitrate default is 64.
			final int codecId = preferences.getInt(getString(R.string.pref_name_codec), Common.Constants.CODEC_OPUS);
			final int bitrate = preferences.getInt(getString(R.string.pref_name_bitrate), Common.Constants.BITRATE_64);
			try {
				setPayloadType(codecId, bitrate);
			} catch (LinphoneCoreException e) {
				e.printStackTrace();
			}
		} else {
			Log.d(TAG, "setLinphoneDefaults: LinphoneCore was not created yet so failed to set codec, bitrate, calls number limit and " +
					"audio port range");
		}
	}

	/**
	 * Runs on every resume and on each tap on the SIP indicator. Defaults are written only while
	 * unregistered. Accounts without registration intent get a local account whose domain is the
	 * device IP address, and the others are handed to AuthorizationManager.
	 */
	private void authenticate() {
		if (!AuthorizationManager.getInstance().isRegistered()) {
			setLinphoneDefaults(false);
		}
		Account account = AccountKeeper.getInstance().getAccount();
		if (account == null || AuthorizationManager.isNotIntendedToRegister(account)) {
			String host = Common.getIPAddress(true);
			// If no IP address is available, the default display name is used as the domain.
			if (host == null || host.equals("")) {
				host = getString(R.string.account_display_name_default);
			}
			LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
					.setUsername(getString(R.string.account_display_name_default))
					.setDisplayName(getString(R.string.account_display_name_default))
					.setDomain(host);
			try {
				builder.saveNewAccount();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			AuthorizationManager.getInstance().tryToConnectIfNotConnectedYet();
		}
	}

	/**
	 * Clearing the listener stops registration and countdown callbacks from updating a paused
	 * screen.
	 */
	@Override
	protected void onPause() {
		isOnBackground = true;
		instance = null;

		AuthorizationManager.getInstance().setAuthorizationListener(null);
		super.onPause();
	}

	@Override
	protected void onStop() {
		// remove the listener while the activity is stopped
		LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (linphoneCore != null) {
			// Nulling the field lets the next onResume attach a fresh listener.
			linphoneCore.removeListener(mListener);
			mListener = null;
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// onFinish restarts the countdown, so it runs until cancelled here.
		cdtimer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isOnBackground = false;
		instance = this;

		AuthorizationManager.getInstance().setAuthorizationListener(this);

		authenticate();

		if (!LinphoneService.isReady()) {
			startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		}
		LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (linphoneCore != null) {
			if (mListener == null) {
				mListener = new LinphoneCoreListener();
				linphoneCore.addListener(mListener);
			}

			LinphoneCall call = linphoneCore.getCurrentCall();
			if (call != null && call.getDirection() != null) {
				// Taken from the call direction because a call found already running is in a state
				// for which reactOnCallState does not recompute isOutgoing.
				isOutgoing = call.getDirection().equals(CallDirection.Outgoing);
			}

			// Replays the current call's state so the UI matches it after resume. A null call
			// leads to resetOnCallEnd, the idle screen.
			reactOnCallState(linphoneCore, call, call != null ? call.getState() : null, firstResumeSinceCreation);
		}
		firstResumeSinceCreation = false;
	}

	@Override
	public void onAuthorizationCountdownTick(long secondsLeft) {
		// Shows, for example, "Unauthorized, repeat in 12s", built from the last stored failure
		// text.
		setSIPFailedCountdownTillNextTry(secondsLeft);
	}

	@Override
	public void onRegistrationSuccess() {
		setSIPState(SIPState.CONNECTED);
	}

	@Override
	public void onRegistrationInProgress() {
		setSIPState(SIPState.CONNECTING);
	}

	@Override
	public void onRegistrationFailed(Reason reason) {
		if (reason == null) {
			setSIPState(SIPState.FAILED);
			Log.d(TAG, "registrationState: registration failed and no reason provided");
		} else if (reason == Reason.BadCredentials) {
			setSIPState(SIPState.FAILED, "Bad credentials");
			Log.d(TAG, "registrationState: registration failed - bad credentials");
		}
		if (reason == Reason.Unauthorized) {
			setSIPState(SIPState.FAILED, "Unauthorized");
			Log.d(TAG, "registrationState: registration failed - unauthorized");
		}
		if (reason == Reason.IOError) {
			setSIPState(SIPState.FAILED, "IO Error");
			Log.d(TAG, "registrationState: registration failed - io error");
		}
	}

	/**
	 * Only callState drives the UI. registrationState only triggers the alias check, and only when
	 * phone-number validation is enabled, the proxy domain equals the default domain and
	 * registration succeeded.
	 */
	private class LinphoneCoreListener extends LinphoneCoreListenerBase {

		@Override
		public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, LinphoneCore.RegistrationState state, String smessage) {
			if (getResources().getBoolean(R.bool.use_phone_number_validation)) {
				if (cfg.getDomain().equals(getString(R.string.default_domain))) {
					if (state.equals(LinphoneCore.RegistrationState.RegistrationOk)) {
						LinphoneManager.getInstance().isAccountWithAlias();
					}
				}
			}
		}

		@Override
		public void messageReceived(LinphoneCore lc, LinphoneChatRoom cr, LinphoneChatMessage message) {

		}

		@Override
		public void callState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, String message) {
			reactOnCallState(lc, call, state, false);
		}

	}

	/**
	 * At most one incoming dialog is tracked. The base-class pause flag stays set while the dialog
	 * is shown and is cleared on dismissal or in onResult.
	 */
	private void showIncomingDialogIfNotShown(final String contactName, String contactNumber) {
		if (dialogIncoming == null) {
			DialogIncomingReceived newFragment = new DialogIncomingReceived();
			newFragment.setCustomArgs(this, contactName, contactNumber);
			newFragment.show(getFragmentManager(), "dlgContact");
			dialogIncoming = newFragment;
			isOnPauseBeforeMovingToAnotherScreen = true;
		}
	}

	private void dismissIncomingDialogIfShown() {
		if (dialogIncoming != null) {
			dialogIncoming.dismiss();
			dialogIncoming = null;
			isOnPauseBeforeMovingToAnotherScreen = false;
		}
	}

	/**
	 * Returns the screen to idle: the button shows connect, the level timer stops, the keypad
	 * closes and the active contact is shown again. Resetting the per-call flags lets the next
	 * call run PIN and contact handling again.
	 */
	private void resetOnCallEnd() {
		dtmf_sent = false;
		firstStreamsRunningFromTheCall = true;
		dismissIncomingDialogIfShown();
		setUpViewConnect(STATE_NO_CALL);
		if (isMicUpdaterRunning) {
			stopMicUpdater();
		}
		tvContactName.setText(contact.getName());
		tvContactNumber.setText(contact.getNumber());
		turnDtmfOff();
	}

	/**
	 * True when filtering is off or there is no call. False when remote params are missing.
	 * Otherwise a header is accepted when its lowercased value starts with the configured key; for
	 * example, with key "abc", a header of "ABC-Box/2" becomes "abc-box/2" and is accepted. The
	 * key itself is not lowercased.
	 */
	private boolean applyFilter(LinphoneCore lc, LinphoneCall call) {
		if (!filterUserAgent || call == null) {
			return true;
		}
		if (call.getRemoteParams() == null) {
			return false;
		}
		String s_user_agent = call.getRemoteParams().getCustomHeader("User-Agent");
		boolean in_user_agent = (s_user_agent != null && s_user_agent.toLowerCase().startsWith(getString(R.string.filter_user_agent_key)));
		String s_server = call.getRemoteParams().getCustomHeader("Server");
		boolean in_server = (s_server != null && s_server.toLowerCase().startsWith(getString(R.string.filter_user_agent_key)));
		if (!in_user_agent && !in_server) {
			return false;
		}
		return true;
	}

	/**
	 * Central call-state handler. Live states update the UI, while a null call or state, CallEnd
	 * or CallReleased reset it. fromOnResume marks a replay from onResume and skips the one-time
	 * PIN send and the filter check. isOutgoing and the mute button are refreshed afterwards.
	 */
	private void reactOnCallState(LinphoneCore lc, LinphoneCall call, LinphoneCall.State state, boolean fromOnResume) {
		if (call != null && state != null && state != LinphoneCall.State.CallEnd && state != LinphoneCall.State.CallReleased) {
			if (state == LinphoneCall.State.Error) {
				resetOnCallEnd();

				ErrorInfo errorInfo = call.getErrorInfo();
				if (errorInfo != null) {
					int code = errorInfo.getProtocolCode();
					// SIP 488 offers a shortcut to the codec settings, as a snackbar when the root
					// view exists and as a toast otherwise. 404 only shows a toast.
					if (code == 488) {
						View view = findViewById(R.id.llRoot);
						if (view != null) {
							Snackbar snackbar = Snackbar.make(view, "Error 488: Try to change codec", Snackbar.LENGTH_LONG);
							snackbar.setAction("Change", new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									goTo(ActivitySettings.class, ActivitySettings.ACTION_EDIT_CODECS);
								}
							});
							snackbar.show();
						} else {
							Toast.makeText(this, "Error 488: Try to change codec", Toast.LENGTH_SHORT).show();
						}
					} else if (code == 404) {
						Toast.makeText(this, "Error 404: Not found", Toast.LENGTH_LONG).show();
					}
				}
			} else if (state == LinphoneCall.State.IncomingReceived) {
				setUpViewConnect(STATE_INCOMING);
				if (lc != null) {
					lc.muteMic(isMicMuted);// applying previously set or modified mic state
					// Calls that fail the filter are declined with BadCredentials before any
					// dialog appears.
					if (applyFilter(lc, call)) {
						showIncomingDialogIfNotShown(LinphoneUtils.getAddressDisplayName(call.getRemoteAddress()), call.getRemoteAddress()
								.asStringUriOnly());
					} else {
						lc.declineCall(call, Reason.BadCredentials);
					}
				}
			} else if (state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress || state == LinphoneCall.State
					.OutgoingRinging) {

				setUpViewConnect(STATE_OUTGOING);
				if (lc != null) {
					lc.muteMic(isMicMuted);// applying previously set or modified mic state
					// Outgoing calls are filtered only once ringing. Init and progress states only
					// update the button and mute.
					if (state == LinphoneCall.State.OutgoingRinging) {
						if (!applyFilter(lc, call)) {
							lc.terminateCall(call);
						}
					}
				}
			} else if (state == LinphoneCall.State.StreamsRunning) {
				// Contact handling runs on the first StreamsRunning of a call or on the first
				// resume after creation. The PIN is sent 3 s later, only once, for outgoing calls
				// to contacts that need it, and never on a resume replay.
				if (firstStreamsRunningFromTheCall || fromOnResume) {
					firstStreamsRunningFromTheCall = false;
					if (isOutgoing) {
						if (contact.isNeededToSendDTMFPin()) {
							if (!dtmf_sent && !fromOnResume) {
								handler.postDelayed(new RunnableDtmfPinSender(call, contact), 3000);
								dtmf_sent = true;
							}
						}

						tvContactName.setText(contact.getName());
						tvContactNumber.setText(contact.getNumber());

						lastActiveCallContact.setName(contact.getName());
						lastActiveCallContact.setNumber(contact.getNumber());
					} else {
						// The stored caller is replaced only when its number is missing or differs
						// from the remote URI, so a known name survives repeated StreamsRunning
						// events.
						if (lastActiveCallContact.getNumber() == null || lastActiveCallContact.getNumber().equals("") || !lastActiveCallContact
								.getNumber().equals(call.getRemoteAddress().asStringUriOnly())) {
							lastActiveCallContact.setName(LinphoneUtils.getAddressDisplayName(call.getRemoteAddress()));
							lastActiveCallContact.setNumber(call.getRemoteAddress().asStringUriOnly());
						}
						displayContactNameFromContactsOrIncoming(isOutgoing, lastActiveCallContact.getName(), lastActiveCallContact.getNumber());
					}
					if (!fromOnResume) {
						if (!applyFilter(lc, call)) {
							lc.terminateCall(call);
						}
					}
				}
				// Reached on every StreamsRunning, including re-entries after a pause, so the
				// button always shows hang-up during an active call.
				setUpViewConnect(STATE_IN_CALL);
				if (!isMicUpdaterRunning) {
					startMicUpdater();
				}
			}
		} else {
			resetOnCallEnd();
		}

		// For these in-call states the direction set earlier is kept. Any other state recomputes
		// it: for example, IncomingReceived gives false and OutgoingProgress gives true.
		if (state == LinphoneCall.State.Connected || state == LinphoneCall.State.Paused || state == LinphoneCall.State.PausedByRemote || state ==
				LinphoneCall.State.Pausing || state == LinphoneCall.State.StreamsRunning) {
			//ignoring those states
		} else {
			isOutgoing = state == LinphoneCall.State.OutgoingInit || state == LinphoneCall.State.OutgoingProgress || state == LinphoneCall.State
					.OutgoingEarlyMedia || state == LinphoneCall.State.OutgoingRinging;
		}

		updateMuteButton();
		if (lc != null) {
			lc.getMissedCallsCount();
		}
	}

	/**
	 * For an incoming call, a name that is empty or equal to the number is looked up in the
	 * contacts by number and becomes empty when not found. For an outgoing call, the active
	 * contact is always shown.
	 */
	private void displayContactNameFromContactsOrIncoming(boolean isOutgoing, String contactName, String contactNumber) {
		if (isOutgoing) {
			tvContactName.setText(contact.getName());
			tvContactNumber.setText(contact.getNumber());

			lastActiveCallContact.setName(contact.getName());
			lastActiveCallContact.setNumber(contact.getNumber());
		} else {
			if (contactName == null || contactName.length() < 1 || contactName.equals(contactNumber)) {
				int index = contacts.indexOfNumber(contactNumber);
				if (index != -1) {
					contactName = contacts.get(index).getName();
				} else {
					contactName = "";// just in case
				}
			}

			lastActiveCallContact.setName(contactName);
			lastActiveCallContact.setNumber(contactNumber);

			// refreshing contact field with incoming number and name
			tvContactName.setText(contactName);
			tvContactNumber.setText(contactNumber);
		}
	}

	// remove all proxy configs and refresh the registers
	public void refreshAccounts() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			LinphoneProxyConfig[] prxCfgs = lc.getProxyConfigList();
			final int nbProxyConfigs = prxCfgs.length;
			for (int i = 0; i < nbProxyConfigs; i++) {
				lc.removeProxyConfig(prxCfgs[i]);
			}
			lc.refreshRegisters();
			if (lc.getDefaultProxyConfig() != null && lc.getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState
					.RegistrationOk) {
				setSIPState(SIPState.CONNECTED);
			} else {
				setSIPState(SIPState.FAILED);
			}
		}
	}

	/**
	 * Every existing account is deleted first, then a single new one is saved using TLS transport,
	 * a 300 s expiry, the "transport=tcp" contact parameter and the outbound proxy. Any exception
	 * is only printed.
	 */
	public void rebuildAccount(String username, String password, String displayName, String domainName) {
		try {
			// Delete existing accounts
			LinphonePreferences connectionPreferences = LinphonePreferences.instance();
			int accCount = connectionPreferences.getAccountCount();
			for (int k = 0; k < accCount; k++) {
				// The count is taken beforehand and index 0 is always deleted, because each
				// deletion shifts the remaining accounts down.
				connectionPreferences.deleteAccount(0);
			}
			// Create a LinphoneProxyConfig
			LinphonePreferences.AccountBuilder accountBuilder;
			Log.i("LP_CONNECT", "create account");
			Log.i("LP_CONNECT", "username: " + username);
			Log.i("LP_CONNECT", "domain: " + domainName);
			Log.i("LP_CONNECT", "displayName: " + displayName);
			accountBuilder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
					.setUsername(username)
					.setDomain(domainName)
					.setPassword(password)
					.setDisplayName(displayName)
					.setExpires("300")
					.setTransport(LinphoneAddress.TransportType.LinphoneTransportTls)
					.setContactParameters("transport=tcp")
					.setOutboundProxyEnabled(true);
			accountBuilder.saveNewAccount();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setSIPState(SIPState newState) {
		setSIPState(newState, null);
	}

	//intentionally allows replacing the failure text with custom
	private void setSIPState(SIPState newState, String dispText) {
		int color = Color.BLACK;
		switch (newState) {
			default:
			case FAILED:
				color = Color.argb(255, 221, 221, 221);
				dispText = dispText == null || dispText.length() < 1 ? getString(R.string.sip_registered_failed_text_default) : dispText;

				lastCause = dispText;
				break;
			case CONNECTED:
				color = Color.argb(255, 0, 153, 0);
				dispText = getString(R.string.sip_registered_ok_text);

				break;
			case CONNECTING:
				color = Color.argb(255, 221, 221, 221);
				dispText = getString(R.string.sip_registered_progress_text);

				break;
		}
		tvSIPSign.setTextColor(color);
		tvSIPText.setText(dispText);
	}

	private void setSIPFailedCountdownTillNextTry(long secondsLeft) {
		tvSIPText.setText(String.format("%s, repeat in %ds", lastCause, secondsLeft));
	}

	/**
	 * Sole writer of callState. It picks the button label and tint per state, with any unknown
	 * value treated as no call. Before Lollipop the tint is applied as a multiply color filter on
	 * the current background drawable.
	 */
	private void setUpViewConnect(int state) {
		callState = state;
		String text;
		int color;
		switch (state) {
			default:
				text = getString(R.string.text_button_connect_connect);
				color = getResources().getColor(R.color.color_connect_green);
				break;
			case STATE_OUTGOING:
				text = getString(R.string.text_button_connect_cancel);
				color = getResources().getColor(R.color.color_connect_red);
				break;
			case STATE_INCOMING:
				text = getString(R.string.text_button_connect_answer);
				color = getResources().getColor(R.color.color_connect_green);
				break;
			case STATE_IN_CALL:
				text = getString(R.string.text_button_connect_hangup);
				color = getResources().getColor(R.color.color_connect_red);
				break;
		}

		btnConnect.setText(text);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			btnConnect.setBackgroundTintList(ColorStateList.valueOf(color));
		} else {
			btnConnect.getBackground().getCurrent().setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		}
	}

	/**
	 * Only during a call: plays the local tone, blocks the calling thread for 200 ms, stops the
	 * tone, then sends the digit to the remote side.
	 */
	private void processDtmf(char dtmf) {
		LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (linphoneCore != null && linphoneCore.isIncall()) {
			LinphoneManager.getInstance().playDtmf(getContentResolver(), dtmf);
			SystemClock.sleep(200);
			linphoneCore.stopDtmf();
			linphoneCore.sendDtmf(dtmf);
		}
	}

	@Override
	public void onClick(View view) {
		LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		switch (view.getId()) {
			case R.id.tvDTMF:
				if (linphoneCore != null && linphoneCore.isIncall()) {
					if (isDtmfOn) {
						turnDtmfOff();
					} else {
						turnDtmfOn();
					}
				}
				break;
			case R.id.llSIP://ui simple refresh attempt

				refreshAccounts();
				authenticate();
				break;
			case R.id.btnConnect:
				Log.d(TAG, "btnConnect: clicked");

				// Two events are logged: one for the press itself and one for the path taken
				// (in_call, terminating or call_contact).
				Bundle bundle = new Bundle();
				bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "call_btn_pressed");
				bundle.putString(FirebaseAnalytics.Param.CHARACTER, "p" + Build.MANUFACTURER + "m" + Build.MODEL + "v" + Build.VERSION.SDK_INT);
				mFirebaseAnalytics.logEvent("call", bundle);
				Bundle bundle2 = new Bundle();
				bundle2.putString(FirebaseAnalytics.Param.CHARACTER, "p" + Build.MANUFACTURER + "m" + Build.MODEL + "v" + Build.VERSION.SDK_INT);
				bundle2.putString(FirebaseAnalytics.Param.ITEM_ID, "call_btn_result");

				// While in a call, the same button ends the current call, which covers both cancel
				// and hang-up. Otherwise it dials the active contact.
				if (linphoneCore != null && linphoneCore.isIncall()) {
					Log.d(TAG, "btnConnect: is in call = true");
					LinphoneCall call = linphoneCore.getCurrentCall();
					bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "in_call");
					if (call != null) {
						linphoneCore.terminateCall(call);
						bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "terminating");
						mFirebaseAnalytics.logEvent("call", bundle2);
					} else {
						mFirebaseAnalytics.logEvent("call", bundle2);
					}
				} else {
					Log.d(TAG, "btnConnect: is in call = false");
					bundle2.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "call_contact");
					mFirebaseAnalytics.logEvent("call", bundle2);
					callCurrentActiveContact();
				}

				break;
			case R.id.btnMute:
				// During a call the new value is the inverse of the core's real state, not of the
				// cache, so the two are brought back in step.
				if (linphoneCore != null && linphoneCore.isIncall()) {
					isMicMuted = !linphoneCore.isMicMuted();
					linphoneCore.muteMic(isMicMuted);
				} else {
					// applying changes locally instead
					isMicMuted = !isMicMuted;
				}

				updateMuteButton();
				break;
			case R.id.flDtmf0:
				processDtmf('0');
				break;
			case R.id.flDtmf1:
				processDtmf('1');
				break;
			case R.id.flDtmf2:
				processDtmf('2');
				break;
			case R.id.flDtmf3:
				processDtmf('3');
				break;
			case R.id.flDtmf4:
				processDtmf('4');
				break;
			case R.id.flDtmf5:
				processDtmf('5');
				break;
			case R.id.flDtmf6:
				processDtmf('6');
				break;
			case R.id.flDtmf7:
				processDtmf('7');
				break;
			case R.id.flDtmf8:
				processDtmf('8');
				break;
			case R.id.flDtmf9:
				processDtmf('9');
				break;
			case R.id.flDtmf_asterisk:
				processDtmf('*');
				break;
			case R.id.flDtmf_pound:
				processDtmf('#');
				break;
		}
	}

	/**
	 * Enables only the codec whose uppercased MIME name equals the chosen name and disables every
	 * other one. For example, a G722 key leaves only G722 enabled. The bitrate is applied only to
	 * variable-bitrate codecs, and if no MIME name matches, every codec ends up disabled.
	 */
	private void setPayloadType(int keycodec, int keybitrate) throws NullPointerException, LinphoneCoreException {
		String enforced_format = Common.Constants.CODEC_OPUS_NAME;

		LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (linphoneCore == null) {
			return;
		}
		final PayloadType[] codecs = linphoneCore.getAudioCodecs();
		switch (keycodec) {
			case Common.Constants.CODEC_G722:
				enforced_format = Common.Constants.CODEC_G722_NAME;
				break;
			case Common.Constants.CODEC_G711a:
				enforced_format = Common.Constants.CODEC_G711a_NAME;
				break;
			case Common.Constants.CODEC_G711u:
				enforced_format = Common.Constants.CODEC_G711u_NAME;
				break;
			default:
				enforced_format = Common.Constants.CODEC_OPUS_NAME;
				break;
		}
		for (PayloadType payloadType : codecs) {
			if (payloadType.getMime().toUpperCase().equals(enforced_format)) {
				linphoneCore.enablePayloadType(payloadType, true);
				linphoneCore.getPayloadTypeBitrate(payloadType);
				if (linphoneCore.payloadTypeIsVbr(payloadType)) {
					linphoneCore.setPayloadTypeBitrate(payloadType, keybitrate);
					linphoneCore.getPayloadTypeBitrate(payloadType);
				}
			} else {
				linphoneCore.enablePayloadType(payloadType, false);
			}
		}
	}

	/**
	 * Dials the active contact's number, with its name, 50 ms later on the main handler. It
	 * returns silently when no LinphoneManager exists.
	 */
	private void callCurrentActiveContact() {

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				LinphoneManager manager = LinphoneManager.getInstance();
				if (manager == null) {
					return;
				}

				if (AuthorizationManager.getInstance().isRegistered()) {
					manager.newOutgoingCall(contact.getNumber(), contact.getName());
				} else {
					manager.newOutgoingCall(contact.getNumber(), contact.getName());
				}
			}
		}, 50);
	}

	/**
	 * State for auto_go: elapsed time, the time of the last click, the gap between them, the click
	 * count and an alternating in-call flag.
	 */
	long calltime         = -1;
	long calltimeprevious = -1;
	long diff;
	int  callTestCount    = 0;
	boolean onCall = true;

	final long overall = 5 * 60 * 1000;

	/**
	 * Runs for 5 minutes with 50 ms ticks. After the first 3 s it presses the connect button
	 * whenever the time since the last press exceeds callTestCount * 100 ms, so the gap grows by
	 * 100 ms per press. For example, the first press comes at about 3000 ms, and the next once
	 * more than 100 ms have passed. Every second press logs the gap.
	 */
	private void auto_go() {
		new CountDownTimer(overall, 50) {

			public void onTick(long millisUntilFinished) {
				calltime = overall - millisUntilFinished;
				if (calltime < 3000) {
					return;
				}
				diff = calltime - calltimeprevious;
				if (diff > callTestCount * 100) {
					callTestCount++;
					if (callTestCount % 2 == 0) {
						Log.d("Alnetec-test", "call test " + callTestCount / 2 + ": " + diff);
					}
					btnConnect.performClick();
					onCall = !onCall;
					calltimeprevious = calltime;
				}
			}

			public void onFinish() {
			}
		}.start();
	}

	@Override
	public void onResult(boolean isAccepted) {
		isOnPauseBeforeMovingToAnotherScreen = false;
		dialogIncoming = null;
		LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (linphoneCore != null) {
			Log.d(TAG, "Active calls:");
			for (LinphoneCall call : linphoneCore.getCalls()) {
				Log.d(TAG, call.getRemoteAddress() + ": " + call.getState());
			}
		}
		if (linphoneCore != null && linphoneCore.getCallsNb() > 0) {
			try {
				if (isAccepted) {
					LinphoneCall preservedCall = null;
					for (LinphoneCall call : linphoneCore.getCalls()) {
						if (call.getState() == LinphoneCall.State.IncomingReceived) {
							preservedCall = call;
						} else {
							linphoneCore.terminateCall(call);
						}
					}
					linphoneCore.acceptCall(preservedCall);
				} else {
					for (LinphoneCall call : linphoneCore.getCalls()) {
						if (call.getState() == LinphoneCall.State.IncomingReceived) {
							linphoneCore.declineCall(call, Reason.Declined);
						}
					}
				}
			} catch (LinphoneCoreException e) {
				e.printStackTrace();
			}
		}
	}
}
