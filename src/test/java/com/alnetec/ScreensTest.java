/*
 * Each test drives real activities, then checks the shared preferences, the saved contact list,
 * AccountKeeper's account and the intents a screen started or stopped. Preferences are seeded
 * under the same keys the app reads, which key() takes from string resources. Contact dialogs are
 * fragments tagged dlgContact and are fetched only after the looper has run. tearDown runs
 * AppRun.end after every test, so the SIP service and cached account don't carry over.
 */
package com.alnetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import com.alnetec.animation.ReverseInterpolator;
import com.alnetec.common.Account;
import com.alnetec.common.AccountKeeper;
import com.alnetec.common.Common;
import com.alnetec.common.Contact;
import com.alnetec.common.Contacts;
import com.alnetec.common.TextWatcherWithAutoSave;
import com.alnetec.linphone.LinphoneService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-10 and 18: launch, contacts, their storage, SIP setup, settings, About and the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * The same store the screens write to, so tests can seed values before launch and read them
     * back afterwards.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = Common.getPreferences(app);

    @After
    public void tearDown() throws Exception {
        AppRun.end();
    }

    private String key(int id) {
        return app.getString(id);
    }

    private static Contacts contacts(int count) throws Exception {
        Contacts contacts = new Contacts();
        for (int i = 0; i < count; i++) contacts.add(new Contact("C" + i, "sip:c" + i + "@127.0.0.1"));
        return contacts;
    }

    @Test
    public void launchWithoutContactsOffersToAddOne() throws Exception {
        Activity screen = AppRun.launch();
        assertTrue(screen instanceof ActivityMain_NoActiveAccount);
        // The add button is expected to finish this screen and open ActivityContacts.
        screen.findViewById(R.id.flAddAccount).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(ActivityContacts.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launchWithContactsGoesHomeResettingTheActiveIndexAndBackStopsTheService() throws Exception {
        Common.saveContactList(app, contacts(2));
        // The active index is 5 with only 2 contacts, which is out of range, and background mode
        // is off.
        prefs.edit().putInt(key(R.string.pref_name_active_contact_number), 5).putString(key(R.string.account_name), "alice")
                .putString(key(R.string.account_domain), "127.0.0.1:9").putBoolean(key(R.string.pref_name_background_mode), false).commit();
        Activity home = AppRun.launch();
        assertTrue(home instanceof ActivityMain);
        // The stale index is expected to be reset to 0, with the first contact's name shown on the
        // home screen.
        assertEquals(0, prefs.getInt(key(R.string.pref_name_active_contact_number), -1));
        assertEquals("C0", ((TextView) home.findViewById(R.id.tvContactName)).getText().toString());
        // With background mode off, Back is expected to finish home and stop LinphoneService.
        home.onBackPressed();
        assertTrue(home.isFinishing());
        assertEquals(LinphoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private AlertDialog dialog(Activity activity) {
        // Runs the looper 10 ms so the pending fragment transaction has added the dialog before
        // the lookup by tag.
        AppRun.idle(10);
        return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("dlgContact")).getDialog();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void contactsAreAddedEditedMadeActiveAndDeleted() throws Exception {
        ActivityController<ActivityContacts> screen = Robolectric.buildActivity(ActivityContacts.class).setup();
        ActivityContacts activity = screen.get();
        activity.findViewById(R.id.fabAddAccount).performClick();
        AlertDialog dialog = dialog(activity);
        // An empty number is rejected with a toast, and the dialog stays open.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Number must contain at least one non-space character!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        type(dialog, R.id.etNumber, "127.0.0.1");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();

        activity.findViewById(R.id.fabAddAccount).performClick();
        dialog = dialog(activity);
        type(dialog, R.id.etName, "Bob");
        type(dialog, R.id.etNumber, "sip:bob@127.0.0.1");
        ((Switch) dialog.findViewById(R.id.swDtmfPin)).setChecked(true);
        // Six digits are typed; the checks below expect only the last four, 3456, to be stored.
        type(dialog, R.id.etDtmfPin, "123456");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();

        Contacts saved = Common.loadContactList(app);
        assertEquals(2, saved.size());
        assertEquals("127.0.0.1", saved.get(0).getName());
        assertEquals("sip:user@127.0.0.1", saved.get(0).getNumber());
        assertEquals("3456", saved.get(1).getDtmfPin());
        assertTrue(saved.get(1).isNeededToSendDTMFPin());

        ListView list = activity.findViewById(R.id.lvContacts);
        // Clicking row 1 opens Bob's edit dialog; recreate then checks that the dialog survives
        // rotation with Bob's name still in it.
        shadowOf(list).performItemClick(1);
        dialog(activity);
        // the device turns with the dialog open
        activity = screen.recreate().get();
        // Recreate gives new views, so the list is looked up again.
        list = activity.findViewById(R.id.lvContacts);
        dialog = dialog(activity);
        assertEquals("Bob", ((EditText) dialog.findViewById(R.id.etName)).getText().toString());
        // Renamed to Robert and made active; index 1 should be saved, and row 1's radio button
        // should be checked once the list is rebuilt.
        type(dialog, R.id.etName, "Robert");
        ((Switch) dialog.findViewById(R.id.swActive)).setChecked(true);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("Robert", Common.loadContactList(app).get(1).getName());
        assertEquals(1, prefs.getInt(key(R.string.pref_name_active_contact_number), -1));
        shadowOf(list).populateItems();
        assertTrue(((RadioButton) list.getChildAt(1).findViewById(R.id.rbChoice)).isChecked());
        // A third contact, carol, is added so the delete below starts from three.
        activity.findViewById(R.id.fabAddAccount).performClick();
        dialog = dialog(activity);
        type(dialog, R.id.etNumber, "sip:carol@127.0.0.1");
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();

        // Row 0 opens its dialog, the neutral button asks to delete, and the confirm dialog's
        // positive button does it.
        shadowOf(list).performItemClick(0);
        dialog(activity).getButton(Dialog.BUTTON_NEUTRAL).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(10);
        // Two contacts remain, Robert moves to index 0, and the active index follows him from 1 to
        // 0.
        saved = Common.loadContactList(app);
        assertEquals(2, saved.size());
        assertEquals("Robert", saved.get(0).getName());
        assertEquals(0, prefs.getInt(key(R.string.pref_name_active_contact_number), -1));
    }

    @Test
    public void tenContactsAreTheMost() throws Exception {
        // With ten contacts saved, add shows a toast and opens no dialog.
        Common.saveContactList(app, contacts(10));
        ActivityContacts activity = Robolectric.buildActivity(ActivityContacts.class).setup().get();
        activity.findViewById(R.id.fabAddAccount).performClick();
        assertEquals("Maximum contacts amount reached!\nPlease delete one first.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.getFragmentManager().findFragmentByTag("dlgContact"));
    }

    @Test
    public void contactsComeBackFromTheBackupWhenTheFileIsLost() throws Exception {
        Contacts contacts = contacts(2);
        // Only C1 gets a PIN and the send flag, so the restored list shows whether these fields
        // survive the backup.
        contacts.get(1).setDtmfPin("12");
        contacts.get(1).setNeededToSendDTMFPin(true);
        Common.saveContactList(app, contacts);
        // With the main file gone, loadContactList has only the backup to read from.
        app.deleteFile(Common.CONTACTS_FILENAME);
        Contacts restored = Common.loadContactList(app);
        assertEquals(2, restored.size());
        for (int i = 0; i < 2; i++) {
            Contact contact = restored.get(i);
            assertEquals(contact.getName().equals("C1"), contact.isNeededToSendDTMFPin());
            // C0 is expected to have an empty PIN and the flag off, C1 "12" and the flag on.
            assertEquals(contact.getName().equals("C1") ? "12" : "", contact.getDtmfPin());
        }
    }

    @Test
    public void sipSetupSavesAtOnceAndGoingHomeReRegisters() throws Exception {
        ActivitySIPSetup activity = Robolectric.buildActivity(ActivitySIPSetup.class).setup().get();
        ((EditText) activity.findViewById(R.id.etAccountName)).setText("alice");
        ((EditText) activity.findViewById(R.id.etPassword)).setText("secret");
        ((EditText) activity.findViewById(R.id.etDomain)).setText("example.org");
        // Expanding shows the advanced fields and starts the arrow's animation.
        activity.findViewById(R.id.flExpand).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llAdvanced).getVisibility());
        assertNotNull(activity.findViewById(R.id.tvExpand).getAnimation());
        ((EditText) activity.findViewById(R.id.etAuthUsername)).setText("alice-id");
        ((EditText) activity.findViewById(R.id.etProxyAddress)).setText("proxy.example.org");
        ((Switch) activity.findViewById(R.id.swUseOutboundProxy)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.rbTransportTCP)).setChecked(true);

        // No save button is pressed: each field is expected in the preferences as soon as it
        // changes.
        assertEquals("alice", prefs.getString(key(R.string.account_name), null));
        assertEquals("secret", prefs.getString(key(R.string.account_password), null));
        assertEquals("example.org", prefs.getString(key(R.string.account_domain), null));
        assertEquals("alice-id", prefs.getString(key(R.string.account_auth_userid), null));
        assertEquals("proxy.example.org", prefs.getString(key(R.string.account_proxy_address), null));
        assertTrue(prefs.getBoolean(key(R.string.account_use_proxy), false));
        assertEquals(Common.Constants.SIP_TRANSPORT_TCP, prefs.getInt(key(R.string.account_sip_transport), -1));
        // AccountKeeper's account is expected to follow the fields as well.
        Account account = AccountKeeper.getInstance().getAccount();
        assertEquals("example.org", account.getDomain());
        assertEquals(Common.Constants.SIP_TRANSPORT_TCP, account.getSipTransport());
        assertEquals("proxy.example.org", account.getProxyAddress());
        ((Switch) activity.findViewById(R.id.swUseOutboundProxy)).setChecked(false);
        // The account object was taken before the switch changed, so a null proxy and a false flag
        // here show it is updated in place.
        assertNull(account.getProxyAddress());
        assertFalse(account.isUseOutboundProxy());

        // Home is expected to start ActivityMain with ACTION_REMOVE_REGISTERS as its action.
        activity.findViewById(R.id.tvHome).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), home.getComponent().getClassName());
        assertEquals(ActivityMain.ACTION_REMOVE_REGISTERS, home.getAction());
    }

    @Test
    public void settingsSaveAndEditCodecsOpensTheCodecs() throws Exception {
        ActivitySettings activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        // The codec panel starts hidden when the screen is opened without an action.
        assertEquals(View.GONE, activity.findViewById(R.id.llCodecs).getVisibility());
        ((RadioButton) activity.findViewById(R.id.rbCodecsG722)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.rbBitrate128)).setChecked(true);
        ((Switch) activity.findViewById(R.id.swDTMFAsSIPInfo)).setChecked(false);
        ((Switch) activity.findViewById(R.id.swBackgroundMode)).setChecked(false);
        ((Switch) activity.findViewById(R.id.swFilterUserAgent)).setChecked(false);
        ((EditText) activity.findViewById(R.id.etSIPPortToUse)).setText("5070");
        ((EditText) activity.findViewById(R.id.etCallerName)).setText("Zed");
        // 5070 is stored as soon as it is typed.
        assertEquals(5070, prefs.getInt(key(R.string.pref_name_sip_number), -1));
        ((Switch) activity.findViewById(R.id.swSIPRandomPort)).setChecked(true);

        assertEquals(Common.Constants.CODEC_G722, prefs.getInt(key(R.string.pref_name_codec), -1));
        assertEquals(Common.Constants.BITRATE_128, prefs.getInt(key(R.string.pref_name_bitrate), -1));
        assertFalse(prefs.getBoolean(key(R.string.pref_name_drmf_assipinfo), true));
        assertFalse(prefs.getBoolean(key(R.string.pref_name_background_mode), true));
        assertFalse(prefs.getBoolean(key(R.string.pref_name_filter_user_agent), true));
        assertTrue(prefs.getBoolean(key(R.string.pref_name_sip_random_port), false));
        // Turning random port on disables the port field, and the stored port is then expected to
        // be 5060 rather than 5070.
        assertFalse(activity.findViewById(R.id.etSIPPortToUse).isEnabled());
        assertEquals(5060, prefs.getInt(key(R.string.pref_name_sip_number), -1));
        assertEquals("Zed", prefs.getString(key(R.string.pref_name_caller_name), null));
        // The caller name goes both to the preferences and to the cached account's display name.
        assertEquals("Zed", AccountKeeper.getInstance().getAccount().getDisplayName());

        // Opened with ACTION_EDIT_CODECS in the action extra, the screen should show the codec
        // panel after 100 ms of looper time, with the G722 choice saved above still checked.
        activity = Robolectric.buildActivity(ActivitySettings.class,
                new Intent(app, ActivitySettings.class).putExtra("action", ActivitySettings.ACTION_EDIT_CODECS)).setup().get();
        AppRun.idle(100);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llCodecs).getVisibility());
        assertTrue(((RadioButton) activity.findViewById(R.id.rbCodecsG722)).isChecked());
    }

    @Test
    public void aboutShowsVersionAndLink() throws Exception {
        ActivityAbout activity = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        assertEquals("1.2.756", ((TextView) activity.findViewById(R.id.tvVersion)).getText().toString());
        TextView info = activity.findViewById(R.id.tvContactInfo);
        // The contact text must hold clickable links, the first one an https address.
        assertTrue(info.getMovementMethod() instanceof LinkMovementMethod);
        URLSpan[] links = ((Spanned) info.getText()).getSpans(0, info.getText().length(), URLSpan.class);
        assertTrue(links.length > 0 && links[0].getURL().startsWith("https://"));
    }

    @Test
    public void drawerShowsAccountNavigatesExitsAndBackGoesHome() throws Exception {
        // The caller name and domain are seeded for the drawer header to show, and About's own
        // menu item should be the checked one.
        prefs.edit().putString(key(R.string.pref_name_caller_name), "Zed").putString(key(R.string.account_domain), "example.org").commit();
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class).setup().get();
        NavigationView nav = about.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals("Zed", ((TextView) header.findViewById(R.id.tvDrawerName)).getText().toString());
        assertEquals("example.org", ((TextView) header.findViewById(R.id.tvDrawerNumber)).getText().toString());
        assertTrue(nav.getMenu().findItem(R.id.itAbout).isChecked());

        // Choosing Settings is expected to start ActivitySettings and finish About.
        nav.getMenu().performIdentifierAction(R.id.itSettings, 0);
        AppRun.idle(10);
        assertEquals(ActivitySettings.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
        assertTrue(about.isFinishing());

        ActivityContacts contacts = Robolectric.buildActivity(ActivityContacts.class).setup().get();
        DrawerLayout drawer = contacts.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // With the drawer open, Back only closes the drawer; once the drawer is closed, Back
        // finishes the screen and goes to ActivityMain.
        contacts.onBackPressed();
        assertFalse(contacts.isFinishing());
        drawer.closeDrawer(GravityCompat.START, false); // the close animation does not run here
        contacts.onBackPressed();
        assertTrue(contacts.isFinishing());
        assertEquals(ActivityMain.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());

        ActivitySIPSetup setup = Robolectric.buildActivity(ActivitySIPSetup.class).setup().get();
        ((NavigationView) setup.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.itExit, 0);
        AppRun.idle(10);
        // Exit is expected to finish the screen and stop LinphoneService.
        assertTrue(setup.isFinishing());
        assertEquals(LinphoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void libraryPieces() throws Exception {
        // TextWatcherWithAutoSave is expected to write the field's text under the given key as it
        // changes, ReverseInterpolator to map 0.25 to 0.75, and the manifest to declare the
        // C2D_MESSAGE permission.
        EditText field = new EditText(app);
        field.addTextChangedListener(new TextWatcherWithAutoSave(app, "note", field));
        field.setText("hello");
        assertEquals("hello", prefs.getString("note", null));
        assertEquals(0.75f, new ReverseInterpolator().getInterpolation(0.25f), 0f);
        assertNotNull(app.getPackageManager().getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0));
    }
}
