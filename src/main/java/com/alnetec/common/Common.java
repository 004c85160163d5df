/*
 * Shared helpers: codec, port and transport constants, a cached about text, contact-list
 * persistence and local IP lookup. Contacts are stored twice, as a Java-serialized file in
 * app-private storage and as a backup set of JSON strings in the app's shared preferences. Loading
 * tries the file first and reads the backup only when the file read returns null. Saving writes
 * both and reports success if either write succeeded; a null or empty list deletes the file and
 * clears the backup.
 */
package com.alnetec.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.alnetec.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Common {

    public static final String CONTACTS_FILENAME = "alnetec_contacts";
    /**
     * Parsed once and kept for the process, so the first caller's context decides the locale of
     * the text.
     */
    private static Spanned aboutText;

    /**
     * Although this is an inner class, it holds only compile-time constants, so they are read as
     * Common.Constants.X without any instance.
     */
    public class Constants {
        public static final String INTENT_EXTRA_ACTION = "action";

        public static final int CODEC_G711a = 51100;
        public static final int CODEC_G711u = 51105;
        public static final int CODEC_G722 = 51110;
        public static final int CODEC_OPUS = 51115;

        public static final int BITRATE_64 = 64;
        public static final int BITRATE_128 = 128;

        public static final String CODEC_G711a_NAME = "PCMA";
        public static final String CODEC_G711u_NAME = "PCMU";
        public static final String CODEC_G722_NAME = "G722";
        public static final String CODEC_OPUS_NAME = "OPUS";

        public static final int SIP_PORT_BACKGROUND_MODE = 51300;
        public static final int SIP_PORT_RANDOM = 51302;

        public static final int SIP_TRANSPORT_UDP = 0;
        public static final int SIP_TRANSPORT_TCP = 1;
        public static final int SIP_TRANSPORT_TLS = 2;
    }

    public static Spanned getAboutText(Context context) {
        if (aboutText == null)
            aboutText = Html.fromHtml(context.getString(R.string.about_text));
        return aboutText;
    }

    /**
     * Returns null only when both sources fail; a missing file raises IOException, counts as a
     * failure and triggers the backup read.
     */
    public static Contacts loadContactList(Context context) {
        Contacts contactList = loadContactList_File(context);
        Log.d("FieldTap", "Loading contacts: " + (contactList != null ? "success" : "failure"));
        if (contactList == null) {
            contactList = loadContactList_SharedPreferences(context);
            Log.d("FieldTap", "Loading contacts from reserve copy: " + (contactList != null ? "success" : "failure"));
        }
        return contactList;
    }

    private static Contacts loadContactList_File(Context context) {
        Contacts contactList = null;
        // Try-with-resources closes both streams; any read or class-resolution error yields null
        // rather than an exception.
        try (FileInputStream in = context.openFileInput(CONTACTS_FILENAME);
             ObjectInputStream objOut = new ObjectInputStream(in)) {
            contactList = (Contacts) objOut.readObject();
        } catch (ClassNotFoundException | IOException e) {
            e.printStackTrace();
        }
        return contactList;
    }

    private static Contacts loadContactList_SharedPreferences(Context context) {
        SharedPreferences prefs = getPreferences(context);
        // A null set means no backup was ever stored or it was removed by an empty save.
        Set<String> jsonContacts = prefs.getStringSet(context.getString(R.string.contacts_backup), null);
        Contacts contactList = null;

        if (jsonContacts != null) {
            contactList = new Contacts();
            // Each entry is parsed on its own, so a malformed or invalid entry, or one past the
            // ten-contact limit, is skipped while the rest still load; order follows the set's
            // iteration, not the saved list order.
            for (String stringContact : jsonContacts) {
                try {
                    JSONObject json = new JSONObject(stringContact);
                    contactList.add(Contact.fromJsonObject(json));
                } catch (JSONException | Contacts.MaximumContactsException | UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }
        }
        return contactList;
    }

    /**
     * Both writes always run, with no short-circuit, so the backup is refreshed even when the file
     * write fails.
     */
    public static boolean saveContactList(Context context, Contacts contactList) {
        boolean file = saveContactList_File(context, contactList);
        boolean sp = saveContactList_SharedPreferences(context, contactList);
        return file || sp;
    }

    private static boolean saveContactList_File(Context context, Contacts contactList) {
        // An empty list deletes the file instead of writing an empty object; together with the
        // cleared backup, a later load then returns null, not an empty Contacts.
        if (contactList == null || contactList.size() == 0) {
            context.deleteFile(CONTACTS_FILENAME);
            return true;
        }
        boolean success = true;

        try {
            FileOutputStream out = context.openFileOutput(CONTACTS_FILENAME, Context.MODE_PRIVATE);
            ObjectOutputStream objOut = new ObjectOutputStream(out);
            objOut.writeObject(contactList);
            objOut.close();
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        Log.d("FieldTap", "Contacts save: " + (success ? "success" : "failure"));
        return success;
    }

    private static boolean saveContactList_SharedPreferences(Context context, Contacts contactList) {
        if (contactList == null || contactList.size() == 0) {
            // Passing a null set to putStringSet removes the key.
            getPreferences(context).edit().putStringSet(context.getString(R.string.contacts_backup), null).apply();
            Log.d("FieldTap", "Contacts reserve copy save: no contacts to save");
            return true;
        }

        boolean success = true;
        // A HashSet drops duplicates, so two contacts with identical JSON collapse into one entry
        // and the size check below reports failure.
        Set<String> jsonContacts = new HashSet<>(contactList.size());
        for (int i = 0; i < contactList.size(); i++) {
            try {
                JSONObject json = Contact.toJsonObject(contactList.get(i));
                jsonContacts.add(json.toString());
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            }
        }

        SharedPreferences prefs = getPreferences(context);
        prefs.edit().putStringSet(context.getString(R.string.contacts_backup), jsonContacts).apply();
        // Failure means an entry was lost, because toJsonObject threw or duplicates merged; the
        // partial set has already been saved.
        if (contactList.size() != jsonContacts.size())
            success = false;

        Log.d("FieldTap", "Contacts reserve copy save: " + (success ? "success" : "failure"));
        return success;
    }

    /**
     * The same private preference file that AccountKeeper reads.
     */
    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getString(R.string.shared_preferences_file_name), Context.MODE_PRIVATE);
    }

    /**
     * Returns the first non-loopback address of the requested family in interface enumeration
     * order, or "" if none is found or enumeration throws.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            // getNetworkInterfaces returns null when there are no interfaces; the resulting
            // exception lands in the catch and the method returns "".
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
                for (InetAddress addr : addrs) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress();
                        // Textual IPv6 addresses contain a colon and dotted IPv4 addresses never
                        // do.
                        boolean isIPv4 = sAddr.indexOf(':') < 0;

                        if (useIPv4) {
                            if (isIPv4)
                                return sAddr;
                        } else {
                            if (!isIPv4) {
                                int delim = sAddr.indexOf('%'); // drop IPv6 zone index suffix
                                // For example, "fe80::1%wlan0" becomes "FE80::1", and an address
                                // without '%' is only upper-cased.
                                return delim<0 ? sAddr.toUpperCase() : sAddr.substring(0, delim).toUpperCase();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) { // for now eat exceptions
            ex.printStackTrace();
        }
        return "";
    }
}
