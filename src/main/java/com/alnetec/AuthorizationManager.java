/*
 * Drives SIP registration through the Linphone core and retries failures after growing delays.
 * tryToConnectIfNotConnectedYet starts an attempt: authenticate builds and saves an account from
 * AccountKeeper's Account, refreshes registration and arms a 10 s failure timeout. The core's
 * state reports must be passed to onRegistrationStateChanged, which updates registered, notifies
 * the single listener and, on failure, calls scheduleNextAuthenticationTry. That method waits the
 * delay for the current retry index on a CountDownTimer and then calls
 * tryToConnectIfNotConnectedYet again. The retry index, the timer, the timeout runnable and
 * registered are shared by all these paths, and clearRetryNumber restarts the schedule.
 */
package com.alnetec;

import android.os.CountDownTimer;
import android.os.Handler;

import com.alnetec.common.Account;
import com.alnetec.common.AccountKeeper;
import com.alnetec.common.Common;
import com.alnetec.linphone.LinphoneManager;
import com.alnetec.linphone.LinphonePreferences;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;
import org.linphone.core.Reason;

/**
 * Class that manages registration procedure
 */
public class AuthorizationManager {

    /**
     * Created when the class loads; the constructor reads the registration state at that moment,
     * which leaves registered false if the core is not yet available.
     */
    private static final AuthorizationManager instance = new AuthorizationManager();

    /**
     * Delays in milliseconds before retries one to four, indexed by authenticationRetryNumber.
     */
    private int[] authenticationRetryTimes = new int[]{3000, 5 * 1000, 15 * 1000, 60 * 1000};
    /**
     * -1 means no attempt since the last reset; authenticate and the unreachable-network branch
     * each add one per attempt.
     */
    private int authenticationRetryNumber = -1;
    private boolean registered = false;
    /**
     * Created with the instance, so it posts to the looper of the thread that first loads this
     * class; the 10 s timeout runs there.
     */
    private Handler handler = new Handler();

    public static AuthorizationManager getInstance() {
        return instance;
    }

    /**
     * Only one listener is kept; setAuthorizationListener replaces it, and every callback is
     * skipped while it is null.
     */
    private AuthorizationListener authorizationListener = null;

    CountDownTimer nextAuthenticationCountDownTimer = null;
    /**
     * The pending 10 s timeout armed by authenticate; any state report or the next authenticate
     * removes it.
     */
    private Runnable runnableFailAfterTimeout = null;

    private AuthorizationManager() {
        checkIsRegistered();
    }

    /**
     * Trace: the first authenticate raises the index from -1 to 0, so a failure waits 3000 ms; the
     * next attempt raises it to 1 and waits 5000 ms, then 15000 and 60000 ms; after the fourth
     * retry the index is 4, this returns at once and retries stop until clearRetryNumber runs.
     */
    private void scheduleNextAuthenticationTry() {
        if (authenticationRetryNumber >= authenticationRetryTimes.length) {
            return;
        }
        // Cancelling a running countdown first keeps at most one timer pending.
        if (nextAuthenticationCountDownTimer != null) {
            nextAuthenticationCountDownTimer.cancel();
            nextAuthenticationCountDownTimer = null;
        }
        if (authenticationRetryNumber > -1) {
            // first try is scheduled for immediate performing
            nextAuthenticationCountDownTimer = new CountDownTimer(authenticationRetryTimes[authenticationRetryNumber], 1000) {

                @Override
                public void onTick(long millisUntilFinished) {
                    // If registration succeeds during the wait by another path, the countdown
                    // stops and no further attempt is made.
                    if (registered) {
                        nextAuthenticationCountDownTimer = null;
                        cancel();
                        return;
                    }
                    if (authorizationListener != null) {
                        // Whole seconds left, rounded down; for example 14999 ms reports 14.
                        authorizationListener.onAuthorizationCountdownTick(millisUntilFinished / 1000);
                    }
                }

                @Override
                public void onFinish() {
                    if (authorizationListener != null) {
                        authorizationListener.onAuthorizationCountdownTick(0);
                    }
                    // The index is not changed here; authenticate advances it when the attempt
                    // goes ahead.
                    tryToConnectIfNotConnectedYet();
                    nextAuthenticationCountDownTimer = null;
                }

            };
            nextAuthenticationCountDownTimer.start();
        } else {
            tryToConnectIfNotConnectedYet();
        }
    }

    public void onRegistrationStateChanged(LinphoneCore lc, LinphoneProxyConfig proxy,
                                           LinphoneCore.RegistrationState state, String message) {
        // Any state report means the core answered, so the pending timeout must not also count the
        // attempt as failed and schedule a second retry.
        cancelSetFailedAfterTimeout();

        if (state.equals(LinphoneCore.RegistrationState.RegistrationOk)) {
            // Same object as this; resetting the index means a later failure starts again at 3000
            // ms.
            AuthorizationManager.getInstance().clearRetryNumber();
            LinphoneManager.getInstance().changeStatusToOnline();
            registered = true;
            if (authorizationListener != null) {
                authorizationListener.onRegistrationSuccess();
            }
        } else {
            registered = false;
        }
        if (state.equals(LinphoneCore.RegistrationState.RegistrationCleared)) {
            if (lc != null) {
                // When registration is cleared, the stored credentials matching the proxy's
                // identity, realm and domain are removed from the core.
                LinphoneAuthInfo authInfo = lc.findAuthInfo(proxy.getIdentity(), proxy.getRealm(),
                        proxy.getDomain());
                if (authInfo != null) {
                    lc.removeAuthInfo(authInfo);
                }
            }
        } else if (state.equals(LinphoneCore.RegistrationState.RegistrationFailed)) {
            // Failures are neither reported nor retried when the account has no name or domain.
            if (!isNotIntendedToRegister(AccountKeeper.getInstance().getAccount())) {
                if (authorizationListener != null) {
                    authorizationListener.onRegistrationFailed(proxy.getError());
                }
                scheduleNextAuthenticationTry();
            }
        } else if (state.equals(LinphoneCore.RegistrationState.RegistrationProgress)) {
            // An attempt already under way makes a pending countdown obsolete.
            if (nextAuthenticationCountDownTimer != null) {
                nextAuthenticationCountDownTimer.cancel();
                nextAuthenticationCountDownTimer = null;
            }
            if (authorizationListener != null) {
                authorizationListener.onRegistrationInProgress();
            }

        }

    }

    private void cancelSetFailedAfterTimeout() {
        if (runnableFailAfterTimeout != null) {
            handler.removeCallbacks(runnableFailAfterTimeout);
            runnableFailAfterTimeout = null;
        }
    }

    private void setTryAsFailedAfterATimeout() {
        // If no state report arrives within 10 s and registration is still not confirmed, the
        // attempt is treated as an IOError failure and the next retry is scheduled.
        runnableFailAfterTimeout = new Runnable() {
            @Override
            public void run() {
                if (!registered) {
                    AuthorizationManager.getInstance().scheduleNextAuthenticationTry();
                    if (authorizationListener != null) {
                        authorizationListener.onRegistrationFailed(Reason.IOError);
                    }
                }
            }
        };

        handler.postDelayed(runnableFailAfterTimeout, 10000);
    }


    /**
     * Checks current state of registration.
     * Tries to connect if not so.
     * Action taken asynchronously.
     */
    public void tryToConnectIfNotConnectedYet() {
        // While the core is unavailable nothing happens and the listener is not called.
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore != null) {
            LinphoneProxyConfig existingProxy = linphoneCore.getDefaultProxyConfig();

            checkIsRegistered();

            if (registered) {
                if (authorizationListener != null) {
                    authorizationListener.onRegistrationSuccess();
                }
            } else if (!registered && (existingProxy == null || existingProxy.getState() != LinphoneCore.RegistrationState.RegistrationProgress)) {
                if (linphoneCore.isNetworkReachable()) {
                    if (authorizationListener != null) {
                        authorizationListener.onRegistrationInProgress();
                    }
                    // If the account lacks a name or domain, the listener has already received
                    // onRegistrationInProgress but no request or retry follows.
                    Account account = AccountKeeper.getInstance().getAccount();
                    if (!isNotIntendedToRegister(account)) {
                        try {
                            // false only when the core became unavailable; the attempt was still
                            // counted, so the retry uses the next delay.
                            if (!authenticate(account)) {
                                scheduleNextAuthenticationTry();
                            }
                        } catch (LinphoneCoreException e) {
                            // An exception while building or saving the account is reported with
                            // no retry scheduled.
                            if (authorizationListener != null) {
                                authorizationListener.onRegistrationFailed(null);
                            }
                            e.printStackTrace();
                        }
                    }
                } else {
                    // With no network the attempt is counted without contacting the server, so the
                    // retry schedule still advances.
                    authenticationRetryNumber++;
                    if (authorizationListener != null) {
                        authorizationListener.onRegistrationFailed(Reason.IOError);
                    }
                    scheduleNextAuthenticationTry();
                }
            } else if (authorizationListener != null) {
                authorizationListener.onRegistrationFailed(null);
            }
        }
    }

    /**
     * Requests reregistration. Runs asynchronously.
     *
     * @return true if reregistration request has been made. false if something wrong.
     */
    private boolean authenticate(Account account) throws LinphoneCoreException {
        // Drops a timeout left by an earlier attempt, so only the one armed below can fire.
        cancelSetFailedAfterTimeout();

        // Incremented before the null check, so an attempt that returns false still uses up a
        // delay.
        authenticationRetryNumber++;
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore == null) return false;
        linphoneCore.enableIpv6(false);
        String transport = "transport=tcp";

        LinphoneAddress.TransportType transportType = LinphoneAddress.TransportType.LinphoneTransportTcp;

        // Anything other than TCP or TLS is UDP. The contact parameter always names the same
        // transport.
        switch (account.getSipTransport()) {
            case Common.Constants.SIP_TRANSPORT_TCP:
                transportType = LinphoneAddress.TransportType.LinphoneTransportTcp;
                transport = "transport=tcp";
                break;
            case Common.Constants.SIP_TRANSPORT_TLS:
                transportType = LinphoneAddress.TransportType.LinphoneTransportTls;
                transport = "transport=tls";
                break;
            default:
                transportType = LinphoneAddress.TransportType.LinphoneTransportUdp;
                transport = "transport=udp";
                break;
        }

        // Any non-null proxy address, even an empty string, turns the outbound proxy on; the
        // contact parameter names the transport chosen above.
        LinphonePreferences.AccountBuilder builder = new LinphonePreferences.AccountBuilder(LinphoneManager.getLc())
                .setUsername(account.getName())
                .setDomain(account.getDomain())
                .setUserId(account.getAuthUserId())
                .setPassword(account.getPassword())
                .setDisplayName(account.getDisplayName())
                .setTransport(transportType)
                .setExpires("600")
                .setProxy(account.getProxyAddress())
                .setOutboundProxyEnabled(account.getProxyAddress() != null)
                .setContactParameters(transport);


        // Armed before the account is saved and registration refreshed, so the 10 s window covers
        // the whole request.
        setTryAsFailedAfterATimeout();
        builder.saveNewAccount();

        linphoneCore.refreshRegisters();
        // true only means the request was issued; the outcome arrives later through
        // onRegistrationStateChanged or the timeout.
        return true;
    }

    /**
     * Called on RegistrationOk; it also stops a pending countdown, so the next failure starts
     * again from the 3000 ms delay.
     */
    public void clearRetryNumber() {
        authenticationRetryNumber = -1;
        if (nextAuthenticationCountDownTimer != null) {
            nextAuthenticationCountDownTimer.cancel();
            nextAuthenticationCountDownTimer = null;
        }
    }

    /**
     * true when the name or domain is null or empty, for example a name "" with any domain; such
     * an account is never registered or retried here.
     */
    public static boolean isNotIntendedToRegister(Account account) {
        if (account.getName() == null ||
                account.getDomain() == null ||
                account.getName().equals("") ||
                account.getDomain().equals("")) {
            return true;
        }
        return false;
    }

    /**
     * onAuthorizationCountdownTick receives whole seconds left and ends with 0 just before the
     * retry starts.
     */
    interface AuthorizationListener {
        void onRegistrationFailed(Reason reason);

        void onRegistrationSuccess();

        void onRegistrationInProgress();

        void onAuthorizationCountdownTick(long seconds);
    }

    public boolean isRegistered() {
        checkIsRegistered();
        return registered;
    }

    /**
     * Unlike checkIsRegistered, this sets registered to false when the core is unavailable, and it
     * asks the proxy's isRegistered instead of comparing its state.
     */
    private void updateRegistered() {
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        registered = (linphoneCore != null && linphoneCore.getDefaultProxyConfig() != null
                && linphoneCore.getDefaultProxyConfig().isRegistered());
    }

    // Updates and returns the current registration state.
    private boolean checkIsRegistered() {
        // When the core is unavailable the previous value is returned unchanged.
        LinphoneCore linphoneCore = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
        if (linphoneCore != null) {
            LinphoneProxyConfig existingProxy = linphoneCore.getDefaultProxyConfig();
            if (existingProxy == null ||
                    existingProxy.getState() != LinphoneCore.RegistrationState.RegistrationOk) {
                registered = false;
            } else {
                registered = true;
            }
        }
        return registered;
    }

    public void setAuthorizationListener(AuthorizationListener authorizationListener) {
        this.authorizationListener = authorizationListener;
    }
}
