/*
 * Dialog that takes the view of the RouteFragment already registered under its tag and places it
 * in the base dialog's content container. It hides the button bar and sets the minimum width to a
 * fraction of the screen width.
 */
package ru.dordevia.bytrain.v2.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.dordevia.bytrain.v2.R;
import ru.dordevia.lifetools.tools.DeviceScreen;

public class RouteDialogFragment extends BaseDialogFragment
{

    public static final String TAG = RouteDialogFragment.class.getName();

    @Override
    protected int getTitleId()
    {
        return R.string.route;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        setWidth(view);
        Fragment fragment = getFragmentManager().findFragmentByTag(RouteFragment.TAG);
        // Requires the route fragment to be found by its tag and to have its view created already.
        contentContainer.addView(fragment.getView());
        view.findViewById(R.id.buttons).setVisibility(View.GONE);
        return view;
    }

    /**
     * Minimum width is the screen width times the float in the dimen resource; for example, 1080
     * px × 0.8 gives 864 px, rounded down by the cast.
     */
    private void setWidth(View view)
    {
        final int width = new DeviceScreen(context).getWidth();
        TypedValue widthRatio = new TypedValue();
        context.getResources().getValue(R.dimen.route_width_ratio, widthRatio, true);
        final int routeWidth = (int) (width * widthRatio.getFloat());
        view.setMinimumWidth(routeWidth);
    }
}
