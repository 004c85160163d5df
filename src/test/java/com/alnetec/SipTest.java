/*
 * Runs the app's main screen under Robolectric against a SipPeer, checking registration, outgoing
 * and incoming calls, DTMF and account rebuilding through the LinphoneCore. Before any launch,
 * setUp starts the peer and claims a free UDP port for the app's SIP port. It also saves one
 * contact aimed at the peer with PIN 1234 and an account alice/secret at the peer. Each test first
 * sets peer fields such as password, answer or userAgent. It then waits on a view's text or on a
 * request the peer recorded, each wait bounded by 10000.
 */
package com.alnetec;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alnetec.common.Common;
import com.alnetec.common.Contact;
import com.alnetec.common.Contacts;
import com.alnetec.linphone.LinphoneManager;
import com.alnetec.linphone.LinphonePreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 11-17: Home registers, calls, answers and sends DTMF through the SIP core, with the far end
 * a SipPeer on this machine's loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class SipTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SipPeer peer;
    private int appPort;
    private ActivityMain home;

    @Before
    public void setUp() throws Exception {
        peer = new SipPeer();
        // Binding port 0 and closing at once gives a port that was free a moment ago; the app
        // listens there and peer.invite() targets it.
        try (DatagramSocket socket = new DatagramSocket(0)) {
            appPort = socket.getLocalPort();
        }
        Contacts contacts = new Contacts();
        Contact contact = new Contact("Peer", "sip:peer@127.0.0.1:" + peer.port);
        contact.setDtmfPin("1234");
        // With PIN sending on, the call test expects the digits 1 to 4 as SIP INFO after
        // connecting.
        contact.setNeededToSendDTMFPin(true);
        contacts.add(contact);
        Common.saveContactList(app, contacts);
        // The password equals SipPeer's default, so registration succeeds unless a test changes
        // peer.password.
        account("alice", "secret", "127.0.0.1:" + peer.port);
    }

    private void account(String name, String password, String domain) {
        Common.getPreferences(app).edit().putString(app.getString(R.string.account_name), name)
                .putString(app.getString(R.string.account_password), password)
                .putString(app.getString(R.string.account_domain), domain)
                .putInt(app.getString(R.string.pref_name_sip_number), appPort).commit();
    }

    @After
    public void tearDown() throws Exception {
        AppRun.end();
        peer.close();
    }

    private void launch() throws Exception {
        home = (ActivityMain) AppRun.launch();
    }

    private void waitForText(final int id, final String text) throws Exception {
        AppRun.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) home.findViewById(id)).getText().toString().contains(text);
            }
        }, 10000);
    }

    private void waitFor(final String method, final String text) throws Exception {
        AppRun.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return peer.received(method, text);
            }
        }, 10000);
    }

    private static LinphoneCore core() {
        return LinphoneManager.getLcIfManagerNotDestroyedOrNull();
    }

    @Test
    public void registersWithRightPasswordRetriesAfterWrongOneAndOnTap() throws Exception {
        // The core's first REGISTER gets 401. Its answer, with a wrong digest, gets 401 again and,
        // since it carried Authorization, fails as BadCredentials. The screen must show that, then
        // a retry countdown.
        peer.password = "other";
        launch();
        waitForText(R.id.tvSIPText, "Bad credentials");
        waitForText(R.id.tvSIPText, "Bad credentials, repeat in");
        peer.password = "secret";
        // With the password fixed, a tap on the SIP panel must register without waiting out the
        // countdown.
        home.findViewById(R.id.llSIP).performClick();
        waitForText(R.id.tvSIPText, home.getString(R.string.sip_registered_ok_text));
    }

    @Test
    public void noAnswerShowsIoError() throws Exception {
        // Nothing listens for TCP at the registrar's address, so the connect fails and the core
        // fails the registration with IOError.
        peer.close();
        Common.getPreferences(app).edit().putInt(app.getString(R.string.account_sip_transport), Common.Constants.SIP_TRANSPORT_TCP).commit();
        launch();
        waitForText(R.id.tvSIPText, "IO Error");
    }

    @Test
    public void callsActiveContactWithMutePinKeypadAndLoudness() throws Exception {
        // The peer keeps ringing so the Cancel label can be seen before peer.answer(200) connects
        // the call.
        peer.answer = 0;
        launch();
        waitForText(R.id.tvSIPText, home.getString(R.string.sip_registered_ok_text));
        Button connect = home.findViewById(R.id.btnConnect);
        // Mute set before the call must hold in it, as isMicMuted shows once connected.
        home.findViewById(R.id.btnMute).performClick();
        assertEquals(home.getString(R.string.btn_mute_on), ((Button) home.findViewById(R.id.btnMute)).getText().toString());
        connect.performClick();
        waitForText(R.id.btnConnect, home.getString(R.string.text_button_connect_cancel));
        // The INVITE must carry the app's own User-Agent, not the core's default LinphoneCore.
        waitFor("INVITE", "User-Agent: Alnetec/1.2.756");
        peer.answer(200);
        waitForText(R.id.btnConnect, home.getString(R.string.text_button_connect_hangup));
        assertTrue(core().isMicMuted());
        home.findViewById(R.id.btnMute).performClick();
        assertFalse(core().isMicMuted());

        core().getCurrentCall().setPlayVolume(-10f);
        AppRun.idle(300);
        assertEquals(75, ((ProgressBar) home.findViewById(R.id.pbMicLoudness)).getProgress());

        // No PIN digit may go out within the first 2000 of idle time. Then the PIN goes as INFO
        // digits 1 to 4 and #, and no log line may hold it followed by #.
        AppRun.idle(2000);
        assertFalse(peer.received("INFO", "Signal=1"));
        waitFor("INFO", "Signal=#");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg.contains("1234#"));
        for (String digit : new String[]{"1", "2", "3", "4"}) assertTrue(peer.received("INFO", "Signal=" + digit));

        // Tapping tvDTMF opens the keypad, key 5 must go out as INFO, and a second tap closes it.
        home.findViewById(R.id.tvDTMF).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.flDtmf_container).getVisibility());
        home.findViewById(R.id.flDtmf5).performClick();
        waitFor("INFO", "Signal=5");
        home.findViewById(R.id.tvDTMF).performClick();

        // While connected, the same button hangs up with BYE, and the loudness timer must stop
        // with the call.
        connect.performClick();
        waitFor("BYE", "");
        waitForText(R.id.btnConnect, home.getString(R.string.text_button_connect_connect));
        assertLoudnessTimerStopped();

        // A call answered at once, then back and pause, stop and destroy mid-call, must stop the
        // timer too.
        peer.answer = 200;
        connect.performClick();
        waitForText(R.id.btnConnect, home.getString(R.string.text_button_connect_hangup));
        home.onBackPressed();
        AppRun.screen.pause().stop().destroy();
        assertLoudnessTimerStopped();
    }

    private void assertLoudnessTimerStopped() {
        // Any tick of tick_counter during 300 of idle time means the loudness timer still runs.
        long ticks = home.tick_counter;
        AppRun.idle(300);
        assertEquals(ticks, home.tick_counter);
    }

    @Test
    public void error488OffersCodecSettings() throws Exception {
        // After 180 the peer answers 488, and the core ends the call in Error with protocol code
        // 488. The snackbar's action must then open settings on the codec list.
        peer.answer = 488;
        launch();
        home.findViewById(R.id.btnConnect).performClick();
        AppRun.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppRun.texts(home.getWindow().getDecorView()).contains("Error 488: Try to change codec");
            }
        }, 10000);
        View change = home.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        change.performClick();
        final ActivitySettings settings = (ActivitySettings) AppRun.next(home);
        AppRun.idle(100);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.llCodecs).getVisibility());
    }

    @Test
    public void chosenCodecIsOfferedAndFarEndFailingTheFilterIsHungUp() throws Exception {
        // G711a must make the INVITE offer PCMA and not opus. The peer rings with User-Agent
        // OtherPhone/1.0 and never answers, and the app is expected to cancel. The peer answers
        // that CANCEL with 200 and 487.
        peer.answer = 0;
        peer.userAgent = "OtherPhone/1.0";
        Common.getPreferences(app).edit().putInt(app.getString(R.string.pref_name_codec), Common.Constants.CODEC_G711a).commit();
        launch();
        home.findViewById(R.id.btnConnect).performClick();
        waitFor("INVITE", "PCMA/8000");
        assertFalse(peer.received("INVITE", "opus"));
        waitFor("CANCEL", "");
        waitForText(R.id.btnConnect, home.getString(R.string.text_button_connect_connect));
    }

    @Test
    public void incomingCallIsDeclinedOrAcceptedFromTheDialog() throws Exception {
        launch();
        waitForText(R.id.tvSIPText, home.getString(R.string.sip_registered_ok_text));
        // The first pass declines and the second accepts; each peer.invite() is a new call with
        // its own Call-ID.
        for (final int button : new int[]{R.id.tvDecline, R.id.tvAccept}) {
            peer.invite(appPort);
            AppRun.waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return home.getFragmentManager().findFragmentByTag("dlgContact") != null;
                }
            }, 10000);
            Dialog prompt = ((DialogIncomingReceived) home.getFragmentManager().findFragmentByTag("dlgContact")).getDialog();
            prompt.onBackPressed();
            assertTrue(prompt.isShowing());
            View dialog = prompt.getWindow().getDecorView();
            assertEquals("Bob", ((TextView) dialog.findViewById(R.id.tvName)).getText().toString());
            assertEquals("sip:bob@127.0.0.1:" + peer.port, ((TextView) dialog.findViewById(R.id.tvNumber)).getText().toString());
            dialog.findViewById(button).performClick();
            AppRun.idle(100);
            // Declining answers 603 and ends the call at once, so after 100 of idle time no call
            // remains.
            if (button == R.id.tvDecline) assertEquals(0, core().getCallsNb());
        }
        // Accepting sends 200 with SDP and the peer ACKs it. The core then moves the call to
        // streams running, and the button must offer hang-up.
        waitForText(R.id.btnConnect, home.getString(R.string.text_button_connect_hangup));
        core().terminateAllCalls();

        // A call from another User-Agent must be turned away with no prompt and no missed call
        // counted.
        peer.userAgent = "OtherPhone/1.0";
        peer.invite(appPort);
        AppRun.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return core().getCallsNb() == 0 && core().getMissedCallsCount() == 0;
            }
        }, 10000);
        assertEquals(null, home.getFragmentManager().findFragmentByTag("dlgContact"));
    }

    @Test
    public void rebuildAccountLeavesOneTlsAccount() throws Exception {
        launch();
        waitForText(R.id.tvSIPText, home.getString(R.string.sip_registered_ok_text));
        new com.alnetec.linphone.LinphonePreferences.AccountBuilder(core()).setUsername("carol").setDomain("127.0.0.1:" + peer.port)
                .setPassword("secret").saveNewAccount();
        assertEquals(2, LinphonePreferences.instance().getAccountCount());
        // a TLS registrar that has no certificate: the REGISTER's connection opens with a TLS handshake record
        final ServerSocket registrar = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // accept() blocks, so it runs on its own thread; the future holds the first byte the app
        // sends.
        FutureTask<Integer> firstByte = new FutureTask<>(new Callable<Integer>() {
            public Integer call() throws Exception {
                try (Socket socket = registrar.accept()) {
                    return socket.getInputStream().read();
                }
            }
        });
        new Thread(firstByte).start();
        home.rebuildAccount("dave", "secret", "Dave", "127.0.0.1:" + registrar.getLocalPort());
        // get waits at most 10 seconds, so a connection that never comes fails the test rather
        // than hanging it.
        assertEquals(0x16, (int) firstByte.get(10, TimeUnit.SECONDS));
        registrar.close();
        assertEquals(1, LinphonePreferences.instance().getAccountCount());
    }
}
