/*
 * Shows a dialog listing a CustomList's rows and passes the tapped row's position and every
 * dismissal to a DevicesDialogListener. The setters must be called before the dialog is created,
 * because onCreateDialog reads the list, title and listener when it builds it.
 */
package com.connectsdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/** The TV chooser dialog: lists the CustomList, reports the chosen row and the dismissal. */
public class DevicesFragment extends DialogFragment {

    public interface DevicesDialogListener {
        void onDeviceChosen(int position);

        void onDismiss();
    }

    private CustomList list;
    private String title;
    private DevicesDialogListener listener;

    /** Sets the rows. */
    public void setDeviceList(CustomList list) {
        this.list = list;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** Sets the listener. */
    public void setListener(DevicesDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Tapping a row gives its position as which; the cancel button has no handler, so it only
        // dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setAdapter(list, (dialog, which) -> listener.onDeviceChosen(which))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }
}
