/*
 * Asks for an email address and reports the outcome as an in-app broadcast. A valid address is
 * saved to preferences and sent as an extra, while Cancel or cancelling the dialog sends the same
 * action with no extra. The dialog stays open while the text fails the pattern check.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import ru.dordevia.bytrain.v2.R;

public class EmailDialogFragment extends BaseDialogFragment {

    public static final String TAG = EmailDialogFragment.class.getName();

    @Override
    protected int getTitleId() {
        return R.string.email_order_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);

        final EditText emailEdit = (EditText) inflater.inflate(R.layout.view_email, contentContainer).findViewById(R.id.email);
        Button sendButton = (Button) view.findViewById(R.id.left_button);
        sendButton.setText(R.string.send);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String email = emailEdit.getText().toString();
                // matches() requires the whole text to fit the pattern, so empty input or
                // surrounding spaces are rejected here with an error.
                if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    showError(context.getString(R.string.invalid_email));
                    return;
                }
                // commit writes synchronously, so the address is stored before the broadcast goes
                // out.
                prefs.edit().putString("ru.dordevia.byTrain.v2.pref.email.order", email).commit();
                sendBroadcast(email);
                dismiss();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.right_button);
        cancelButton.setText(R.string.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendBroadcast(null);
                dismiss();
            }
        });

        return view;
    }

    /**
     * This handles cancellation of the dialog itself. The Cancel button calls dismiss, which does
     * not go through onCancel, so each path sends exactly one broadcast.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        sendBroadcast(null);
        super.onCancel(dialog);
    }

    /**
     * A null email stands for no choice and is signalled by the missing extra. setPackage limits
     * delivery to this app's own receivers.
     */
    private void sendBroadcast(String email) {

        Intent intent = new Intent("ru.dordevia.byTrain.v2.action.email.order.chosen");
        if (email != null) {
            intent.putExtra("ru.dordevia.byTrain.v2.extra.email.order", email);
        }
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
