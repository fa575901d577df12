/*
 * Lists each ProviderType description as a radio button and stores the chosen provider's name in
 * preferences. The stored choice is preselected while no change listener is set. After that,
 * choosing a different provider saves it, then either restarts the TwoPaneActivity or, on the
 * first choice, broadcasts a first-time action, and finally asks the background service to
 * initialize the provider by index. Clicking any button closes the dialog.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.activity.TwoPaneActivity;
import ru.dordevia.bytrain.v2.data.ProviderType;
import ru.dordevia.bytrain.v2.service.BackgroundService;
import ru.dordevia.lifetools.service.BaseBackgroundService;

public class ProviderDialogFragment extends BaseDialogFragment {

    public static final String TAG = ProviderDialogFragment.class.getName();
    private RadioGroup providers;

    @Override
    protected int getTitleId() {
        return R.string.providers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, viewGroup, savedInstanceState);
        // The base dialog's button row is hidden, because choosing a radio button takes the place
        // of confirm buttons.
        view.findViewById(R.id.buttons).setVisibility(View.GONE);
        createProvidersView(inflater);
        return view;
    }

    private View createProvidersView(LayoutInflater inflater) {

        View view = inflater.inflate(R.layout.view_providers, contentContainer);
        createProvidersRadioGroup(view);
        return view;
    }

    private void createProvidersRadioGroup(View view) {

        providers = (RadioGroup) view.findViewById(R.id.providers);
        int padding = (int) context.getResources().getDimension(R.dimen.default_padding);
        // A child's index in the group is used as the ProviderType index for getType and
        // initializeProvider, so the buttons must be added in that order.
        for (String provider : ProviderType.getDescriptions()) {

            RadioButton rb = new RadioButton(context);
            rb.setText(provider);
            // From API 17 the left padding is the dimension resource; older versions use a fixed
            // 40 pixels.
            rb.setPadding(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? padding : 40, padding, padding, padding);
            rb.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            providers.addView(rb);
        }

        // Clearing the listener stops the programmatic setChecked below from being handled as a
        // user choice.
        providers.setOnCheckedChangeListener(null);

        // -1 means there is no current provider. Nothing is checked, and the first choice later
        // takes the broadcast path instead of a restart.
        final int currentProviderIndex = ProviderType.getIndexOf(prefs.getString("ru.dordevia.byTrain.v2.pref.selected.provider.name", ""));
        if (currentProviderIndex != -1)
            ((RadioButton)providers.getChildAt(currentProviderIndex)).setChecked(true);

        providers.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                final int position = providers.indexOfChild(group.findViewById(checkedId));

                // Re-selecting the current provider changes nothing, and the button's click just
                // closes the dialog. currentProviderIndex keeps the value captured when the dialog
                // was created.
                if (currentProviderIndex != position) {
                    prefs.edit().putString("ru.dordevia.byTrain.v2.pref.selected.provider.name", ProviderType.getType(position).name()).commit();
                    if (currentProviderIndex != -1) {
                        ((TwoPaneActivity)getActivity()).restart();
                    } else
                        context.sendBroadcast(new Intent("ru.dordevia.byTrain.v2.action.provider.first.time.chosen"));

                    requestService(new BaseBackgroundService.Requester<BackgroundService>() {

                        @Override
                        public void requestService(BackgroundService service) {
                            service.initializeProvider(position);
                        }
                    });
                }
            }
        });
    }
}
