/*
 * Asks the user to accept or decline one incoming call, showing the caller's name and number, and
 * reports the choice through Listener.onResult before closing. setCustomArgs supplies the texts,
 * onAttach makes the host activity the listener, and onClick maps the Accept and Decline views to
 * true and false.
 */
package com.alnetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DialogIncomingReceived extends DialogFragment implements View.OnClickListener {

    public interface Listener {
        public void onResult(boolean isAccepted);
    }

    Listener listener;
    private String callerNumber, callerName;
    private TextView tvName, tvNumber, tvDecline, tvAccept;

    @Override
    public void onClick(View v) {

        // Clicks from any other view are ignored and the dialog stays open.
        switch (v.getId()) {
            case R.id.tvAccept:
                listener.onResult(true);
                dismiss();
                break;
            case R.id.tvDecline:
                listener.onResult(false);
                dismiss();
                break;
        }
    }

    /**
     * Must be called before the dialog is created, because onCreateDialog copies the name and
     * number into the views only once. The listener stored here is replaced in onAttach.
     */
    public void setCustomArgs(Listener listener, String callerName, String callerNumber) {
        this.listener = listener;
        this.callerNumber = callerNumber;
        this.callerName = callerName;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement Listener fails with a ClassCastException naming it.
            this.listener = (Listener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement DialogIncomingReceived.Listener interface");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_incoming_received, null);
        tvName = (TextView) view.findViewById(R.id.tvName);
        tvNumber = (TextView) view.findViewById(R.id.tvNumber);
        tvDecline = (TextView) view.findViewById(R.id.tvDecline);
        tvAccept = (TextView) view.findViewById(R.id.tvAccept);
        tvName.setText(callerName);
        tvNumber.setText(callerNumber);
        tvDecline.setOnClickListener(this);
        tvAccept.setOnClickListener(this);

        builder.setView(view);
        final Dialog dialog = builder.create();
        // Back and outside taps do not close the prompt, so it ends only through Accept or Decline
        // and onResult always runs.
        // Set on the fragment: DialogFragment copies its own flag onto the dialog after this returns.
        setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
