/*
 * A DialogFragment builds an AlertDialog around a numeric text field, and pressing OK passes the
 * trimmed text to the listener given to setPinListener. Closing the dialog any other way reports
 * nothing.
 */
package util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import com.evvetia.tv.remote.control.sonysmart.R;

/** Asks for the PIN that the TV shows, and hands it to the PinListener. */
public class PinDialog extends DialogFragment {

    public interface PinListener {
        void onPin(String pin);
    }

    private PinListener pinListener;

    public void setPinListener(PinListener pinListener) {
        this.pinListener = pinListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText pinField = new EditText(getActivity());
        pinField.setInputType(InputType.TYPE_CLASS_NUMBER);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.pin_title)
                .setView(pinField)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // With no listener set, OK only closes the dialog.
                    if (pinListener != null) {
                        pinListener.onPin(pinField.getText().toString().trim());
                    }
                })
                .create();
    }
}
