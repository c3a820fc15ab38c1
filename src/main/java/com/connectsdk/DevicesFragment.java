package com.connectsdk;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/** The TV chooser dialog: lists the CustomList, reports the chosen row and the dismissal. */
public class DevicesFragment extends DialogFragment {

    public interface DevicesDialogListener {
        void a(int position);

        void onDismiss();
    }

    private CustomList list;
    private String title;
    private DevicesDialogListener listener;

    /** Sets the rows. */
    public void e(CustomList list) {
        this.list = list;
    }

    /** Sets the title. */
    public void g(String title) {
        this.title = title;
    }

    /** Sets the listener. */
    public void f(DevicesDialogListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setAdapter(list, (dialog, which) -> listener.a(which))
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
