/*
 * Saves an EditText's whole text under the shared-preference key given at construction after every
 * edit. Only afterTextChanged acts: it reads the full field rather than the changed span, and
 * apply writes asynchronously, so typing does not wait on disk.
 */
package com.alnetec.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

public class TextWatcherWithAutoSave implements TextWatcher {

    /**
     * The preference key, not the value.
     */
    private String string;
    private Context context;
    private EditText editText;

    public TextWatcherWithAutoSave(Context context, String preferenceField, EditText editText) {
        this.context = context;
        this.editText = editText;
        string = preferenceField;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        SharedPreferences prefs = Common.getPreferences(context);
        prefs.edit().putString(string, editText.getText().toString()).apply();
    }

}
