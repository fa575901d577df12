/*
 * Base for the list-and-details screens: it detects the two-pane layout, opens the next fragment
 * beside the list or in its place, and routes the back button through the visible fragment before
 * popping the back stack. It also supplies the app's class constants to the library base activity.
 */
package ru.dordevia.bytrain.v2.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import ru.dordevia.bytrain.v2.Constants;
import ru.dordevia.bytrain.v2.R;
import ru.dordevia.bytrain.v2.fragment.BaseFragment;
import ru.dordevia.bytrain.v2.fragment.FormFragment;
import ru.dordevia.lifetools.ClassConstantsProvider;
import ru.dordevia.lifetools.activity.BaseActivity;

/**
 * Активность со списком и деталями: на большом экране детали показываются рядом со списком,
 * на телефоне - вместо него.
 */
public abstract class TwoPaneActivity extends BaseActivity implements Constants {

	@Override
	protected ClassConstantsProvider getClassConstants() {
		return CLASS_CONSTANTS;
	}

	public boolean isTwoPane() {
		// Two-pane mode is inferred only from whether the inflated layout has a details container.
		return findViewById(R.id.details_container) != null;
	}

	/**
	 * Показывает следующий фрагмент после фрагмента from
	 */
	public void showFragment(BaseFragment from, Class<? extends BaseFragment> fragmentClass, Bundle args) {
		FragmentManager manager = getFragmentManager();
		Fragment fragment = Fragment.instantiate(this, fragmentClass.getName(), args);
		FragmentTransaction transaction = manager.beginTransaction();
		if (isTwoPane()) {
			if (from instanceof FormFragment) {
				// A new search from the form clears every earlier details entry and replaces the
				// pane without a back-stack entry, so Back leaves the form rather than walking
				// through old results.
				manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				transaction.replace(R.id.details_container, fragment);
			} else {
				transaction.replace(R.id.details_container, fragment).addToBackStack(null);
			}
		} else {
			transaction.replace(R.id.fragments_container, fragment).addToBackStack(null);
		}
		transaction.commit();
	}

	/**
	 * Начинает работу приложения заново
	 */
	public void restart() {
		getClassConstants().forceLogin(this);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The fragment hears about Back first, then the stack is popped; with nothing to pop the
		// default handling closes the activity.
		Fragment current = getFragmentManager().findFragmentById(isTwoPane() ? R.id.details_container : R.id.fragments_container);
		if (current instanceof BaseFragment) {
			((BaseFragment) current).onBackPressed();
		}
		if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}
}
