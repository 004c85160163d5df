/*
 * Lists the saved contacts with a single-choice marker on the active one, and lets the user add,
 * edit or delete contacts through DialogEditContact. The Contacts object loaded through Common is
 * the source of truth. data holds one map per row with name, number and checked keys, which the
 * SimpleAdapter binds to the item views. The onSave and onDelete dialog callbacks change contacts
 * and the checked index, then call refreshData. refreshData brings data back in line, stores the
 * active index in shared preferences when it changed, and saves the list.
 */
package com.alnetec;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.alnetec.common.Common;
import com.alnetec.common.Contact;
import com.alnetec.common.Contacts;
import com.alnetec.common.NumberAutocompleter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ActivityContacts extends DrawerActivityBase implements DialogEditContact.Listener {

    /**
     * Backing rows for the adapter, which holds this same list, so it is only ever edited in
     * place.
     */
    final ArrayList<Map<String, Object>> data = new ArrayList<>(10);
    private Contacts contacts = null;
    /**
     * checked is the index of the active contact. savedChecked is the last value written to
     * preferences, so refreshData can skip the write when nothing changed.
     */
    private int checked = 2, savedChecked;

    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.screen_contacts);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    24421);
        }

        final SharedPreferences sp = getSharedPreferences(
                getString(R.string.shared_preferences_file_name),
                Context.MODE_PRIVATE);
        // Both indices start from the stored active contact number, defaulting to the first row.
        checked = sp.getInt(getString(R.string.pref_name_active_contact_number), 0);
        savedChecked = checked;

        contacts = Common.loadContactList(this);

        // Falls back to an empty list so later size and get calls need no null checks.
        if (contacts == null) contacts = new Contacts();

        FloatingActionButton fabAddAccount = (FloatingActionButton) findViewById(R.id.fabAddAccount);
        fabAddAccount.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (contacts.isFull()) {
                    Toast.makeText(ActivityContacts.this, "Maximum contacts amount reached!\nPlease delete one first.", Toast.LENGTH_LONG).show();
                } else {
                    DialogEditContact dlgEditContact = new DialogEditContact();
                    dlgEditContact.setCustomArgs(ActivityContacts.this);
                    dlgEditContact.show(getFragmentManager(), "dlgContact");
                }

            }
        });

        ListView contactListView = (ListView) findViewById(R.id.lvContacts);
        contactListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        for (int i = 0; i < contacts.size(); ++i) {
            Map<String, Object> m = new HashMap<>();
            m.put("name", contacts.get(i).getName());
            m.put("number", contacts.get(i).getNumber());
            // Only the row at the stored index starts marked; a stored index past the end marks no
            // row until refreshData clamps it.
            m.put("checked", checked == i);
            data.add(m);
        }

        String[] from = {"name", "number", "checked"};
        int[] to = {R.id.tvName, R.id.tvNumber, R.id.rbChoice};

        adapter = new SimpleAdapter(this, data, R.layout.item_contacts, from, to);
        contactListView.setAdapter(adapter);

        contactListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                DialogEditContact dlgEditContact = new DialogEditContact();
                // Passes the row position, the contact at it and whether that row is the active
                // one.
                dlgEditContact.setCustomArgs(ActivityContacts.this, position, contacts.get(position), position == checked);
                dlgEditContact.show(getFragmentManager(), "dlgContact");
            }
        });

    }

    /**
     * Stores the current checked index as the active contact number; the contact argument is not
     * read.
     */
    private void onContactChanged(Contact contact) {
        final SharedPreferences sp = getSharedPreferences(
                getString(R.string.shared_preferences_file_name),
                Context.MODE_PRIVATE);

        sp.edit().
                putInt(getString(R.string.pref_name_active_contact_number), checked).
                apply();
    }

    //Implementation for DialogEditContact.Listener here...

    @Override
    public void onSave(Contact contact, boolean isActive, int position) {
        // Position -1 marks a new contact. An empty Contact is appended first and its returned
        // index becomes the target, so the edited values below are copied into it. A full list
        // aborts with a toast before anything changes.
        if (position == -1) {
            try {
                position = contacts.add(new Contact());
            } catch (Contacts.MaximumContactsException e) {
                Toast.makeText(ActivityContacts.this, "Maximum contacts amount reached!\nPlease delete one first.", Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The number is autocompleted before copying, so the stored contact and its list row both
        // show the completed form.
        contact.setNumber(NumberAutocompleter.instance().autocomplete(contact.getNumber()));
        contacts.get(position).clone(contact);

        if (isActive) checked = position;
        refreshData();
    }

    @Override
    public void onDelete(int position) {
        // A null list or an index at or past the end is ignored.
        if (contacts == null || position >= contacts.size()) return;

        contacts.remove(position);
        // The active contact stays the same one when a row above it goes.
        if (position < checked) checked--;
        refreshData();
        adapter.notifyDataSetChanged();
    }

    /**
     * Resizes data to the contact count, clamps checked, persists a changed active index, rewrites
     * every row from contacts, then notifies the adapter and saves the list. Rows can be dropped
     * from the front because every remaining map is overwritten below. For example, 5 rows and 3
     * contacts removes two rows, and a checked value of 4 becomes 2.
     */
    private void refreshData() {

        //clear or append to match the size
        while (data.size() > contacts.size()) data.remove(0);
        while (data.size() < contacts.size()) data.add(new HashMap<String, Object>());

        if (checked >= data.size()) checked = data.size() - 1;

        // a single contact is always the active one
        if (data.size() == 1) checked = 0;

        if (savedChecked != checked) {
            savedChecked = checked;
            onContactChanged(checked > 0 && checked < data.size() ? contacts.get(checked) : null);
        }

        for (int i = 0; i < data.size(); ++i) {
            data.get(i).put("name", contacts.get(i).getName());
            data.get(i).put("number", contacts.get(i).getNumber());
            data.get(i).put("checked", i == checked);
        }

        adapter.notifyDataSetChanged();
        Common.saveContactList(this, contacts);

    }

}
