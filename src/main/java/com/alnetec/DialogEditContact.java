/*
 * Shows a form for adding or editing one Contact and reports the result to a Listener rather than
 * storing it itself. setCustomArgs must run before the dialog is shown: it picks new or existing
 * mode and keeps the Contact that Save will change in place. onCreateDialog builds and fills the
 * form. onResume runs once the AlertDialog is showing and replaces the Save and Delete handlers,
 * so a failed check can keep the dialog open. onSaveInstanceState and onCreateDialog carry the
 * contact and flags across a re-creation.
 */
package com.alnetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.alnetec.common.Contact;

public class DialogEditContact extends DialogFragment {
    private Switch swActive, swDTMFPIN;
    private EditText etName, etNumber, etDtmfPin;
    private int position;
    private LinearLayout llDtmfPin;
    /**
     * Package-private; onAttach overwrites it with the host activity.
     */
    Listener listener;
    /**
     * This object is edited in place on Save and passed to onSave. It stays null until
     * setCustomArgs or a state restore sets it, which lets onCreateDialog recognise a re-created
     * fragment.
     */
    Contact originalContact = null;
    /**
     * Only sets the starting state of the active switch; onSave receives the switch's state at
     * Save time, not this field.
     */
    private boolean isActiveContactAlready = false;
    /**
     * Hides the Delete button and enables the empty-name fallback on Save.
     */
    private boolean isNewContact = false;

    /**
     * Always true, so a new contact saved with an empty name takes its number as its name.
     */
    private final boolean IS_KIND_TO_EMPTY_NAME = true;
    private final boolean IS_KIND_TO_SPACE_CHARACTERS_NAME = true;

    /**
     * A null contact means a new contact: a blank Contact is made and the active switch starts
     * off. For an existing contact, the given object is the one changed on save. position is
     * returned unchanged to onSave/onDelete; the one-argument overload passes -1.
     */
    public void setCustomArgs(Listener listener, int position, Contact contact, boolean isActiveContact) {
        this.listener = listener;
        this.position = position;
        if (contact != null) {
            originalContact = contact;
            isActiveContactAlready = isActiveContact;
            isNewContact = false;
        } else {
            isActiveContactAlready = false;
            isNewContact = true;
            originalContact = new Contact();
        }
    }
    /**
     * Shortcut for adding a contact: no position, no contact, not active.
     */
    public void setCustomArgs(Listener listener) {
        setCustomArgs(listener, -1, null, false);
    }

    /**
     * The host activity must implement this, which onAttach enforces.
     */
    public interface Listener {
        public void onSave(Contact contact, boolean isActive, int position);

        public void onDelete(int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any listener stored by setCustomArgs is replaced here by the host activity, so callbacks
        // go to the activity. A host that does not implement Listener fails at once with a
        // ClassCastException naming it.
        try {
            this.listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DialogEditContact.Listener interface");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The buttons can be fetched only once the dialog is showing, hence this is done here and
        // not in onCreateDialog. A View.OnClickListener set on the button replaces AlertDialog's
        // own handler, which would otherwise dismiss the dialog on every click.
        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            Button buttonDelete = dialog.getButton(Dialog.BUTTON_NEUTRAL);
            if (!isNewContact) {
                buttonDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks for confirmation in a second dialog. Only its Delete button calls
                        // onDelete; Cancel closes just the inner dialog and leaves the edit form
                        // open.
                        AlertDialog.Builder builderInner = new AlertDialog.Builder(DialogEditContact.this.getActivity());
                        builderInner.setMessage("Are you sure?")
                                .setTitle("Delete contact")
                                .setPositiveButton("Delete",
                                        new android.content.DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Reports the position passed to setCustomArgs, not
                                                // anything read from the form.
                                                DialogEditContact.this.listener.onDelete(DialogEditContact.this.position);
                                                DialogEditContact.this.dismiss();
                                            }
                                        });

                        builderInner.setNegativeButton("Cancel",
                                new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                        builderInner.create();
                        builderInner.show();
                    }
                });
            } else {
                // A new contact has nothing to delete.
                buttonDelete.setVisibility(View.GONE);
            }
            Button buttonSave = dialog.getButton(Dialog.BUTTON_POSITIVE);
            buttonSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String name = etName.getText().toString();
                    String number = etNumber.getText().toString();
                    // These checks run only when a field is blank after trimming. For a new
                    // contact with name "" and number "555", the contact is saved with name "555".
                    // An existing contact keeps a blank name, because the fallback applies only to
                    // new contacts. A name made only of spaces is kept as typed, because the
                    // fallback compares the untrimmed name.
                    if ("".equals(name.trim()) || "".equals(number.trim())) {
                        if (IS_KIND_TO_EMPTY_NAME) {
                            if (isNewContact) {
                                if ("".equals(name)) {
                                    name = number;
                                }
                            }
                        }
                        // A blank number stops the save with a toast and leaves the dialog open
                        // for correction; nothing is written to the contact.
                        if ("".equals(number.trim())) {
                            Toast.makeText(getActivity(), "Number must contain at least one non-space character!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                    }
                    boolean neededToSendDtmf = swDTMFPIN.isChecked();
                    // Turning the DTMF switch off clears the stored PIN to an empty string rather
                    // than keeping the old one.
                    String dtmfPin = (neededToSendDtmf) ? etDtmfPin.getText().toString() : "";

                    // The Contact passed to setCustomArgs, or the fresh one made for a new
                    // contact, is changed before onSave, so the caller receives its own instance
                    // already updated.
                    originalContact.setName(name);
                    originalContact.setNumber(number);
                    originalContact.setDtmfPin(dtmfPin);
                    originalContact.setNeededToSendDTMFPin(neededToSendDtmf);
                    listener.onSave(originalContact, swActive.isChecked(), DialogEditContact.this.position);
                    DialogEditContact.this.dismiss();
                }
            });
        }
    }

    /**
     * Visibility is also set directly, because the switch's change listener does not fire when the
     * checked state already equals enable.
     */
    private void setDtmfPinEnabled(boolean enable) {
        swDTMFPIN.setChecked(enable);
        llDtmfPin.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreateDialog; putSerializable requires
        // Contact to be Serializable.
        outState.putInt("position", position);
        outState.putSerializable("contact", originalContact);
        outState.putBoolean("isActive", isActiveContactAlready);
        outState.putBoolean("isNew", isNewContact);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A fragment that the system made again, e.g. after the device turned, gets its contact
        // and flags back.
        if (savedInstanceState != null && originalContact == null) {
            position = savedInstanceState.getInt("position");
            originalContact = (Contact) savedInstanceState.getSerializable("contact");
            isActiveContactAlready = savedInstanceState.getBoolean("isActive");
            isNewContact = savedInstanceState.getBoolean("isNew");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with a null parent because the AlertDialog supplies its own container through
        // setView.
        View view = inflater.inflate(R.layout.dialog_edit_contact, null);
        llDtmfPin = (LinearLayout) view.findViewById(R.id.llDtmfPin);
        etName = (EditText) view.findViewById(R.id.etName);
        etNumber = (EditText) view.findViewById(R.id.etNumber);
        etDtmfPin = (EditText) view.findViewById(R.id.etDtmfPin);
        etDtmfPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps only the last MAX_DTMF_PIN_LENGTH characters, so new input pushes the
                // oldest digits out of the front. With a limit of 4, typing 5 after 1234 gives
                // 2345. The setText call fires this watcher again, but the length then equals the
                // limit, so it stops.
                if (s.length() > Contact.MAX_DTMF_PIN_LENGTH) {
                    etDtmfPin.setText(s.subSequence(s.length() - Contact.MAX_DTMF_PIN_LENGTH, s.length()));
                    // Puts the cursor at the end of the shortened text.
                    etDtmfPin.setSelection(Contact.MAX_DTMF_PIN_LENGTH);// Move your cursor
                }
            }
        });
        swDTMFPIN = (Switch) view.findViewById(R.id.swDtmfPin);
        swDTMFPIN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The PIN row is shown only while the switch is on.
                llDtmfPin.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        swActive = (Switch) view.findViewById(R.id.swActive);
        // Starts off for a new contact, because setCustomArgs clears the flag in that case.
        swActive.setChecked(isActiveContactAlready);

        // The null check covers a re-creation in which no contact was restored.
        if (!isNewContact && (originalContact != null)) {
            etName.setText(originalContact.getName());
            etNumber.setText(originalContact.getNumber());
            etDtmfPin.setText(originalContact.getDtmfPin());
            setDtmfPinEnabled(originalContact.isNeededToSendDTMFPin());
        } else {
            setDtmfPinEnabled(false);
        }

        // Button clicks are handled by the listeners set in onResume
        builder.setView(view)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) { }
                });
        // Delete is added only for existing contacts; onResume also hides the neutral button for
        // new ones.
        if (!isNewContact) {
            builder.setNeutralButton("Delete", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
        }
        return builder.create();
    }
}
