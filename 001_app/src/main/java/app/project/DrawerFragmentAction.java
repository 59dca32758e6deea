/*
 * Puts a project tree fragment into the main activity's fragment container and can then hide that
 * container. run builds the fragment's arguments from the current project and wraps the replace
 * transaction in an action. It either queues that action for MainActivity or runs it at once
 * through DialogOwner.execute. After that it shows progress and posts a check that hides the
 * container when the start drawer is closed.
 */
package app.project;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.screen.main.MainActivity;

import ui.project.ProjectTreeFragment;

import dialogs.DialogOwner;

/**
 * Add project tree fragment.
 */
public final class DrawerFragmentAction implements BaseActivity.ActivityAction {

	/**
	 * The fragment replaces whatever is in R.id.fragment and is tagged with the name of
	 * showFragment, so it can be found again by that tag.
	 */
	public static void addFragment(MainActivity mainActivity, Fragment fragment, Class showFragment, BaseActivity activity) {
		mainActivity.getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment, fragment, showFragment.getName()).commit();
	}

	@Override
	public void run(BaseActivity baseActivity) {
		// The cast throws ClassCastException if the action is run on any activity that is not
		// MainActivity.
		final MainActivity mainActivity = (MainActivity) baseActivity;
		final Bundle bundle = new Bundle();
		// Without a current project the bundle stays empty, and the fragment gets no show flag.
		if (MainActivity.projectHolder.getCurrentProject() != null) {
			bundle.putBoolean(mainActivity.getString(R.string.bundle_show),
					MainActivity.projectHolder.getCurrentProject().getProperties().isShowAll());
		}
		// The fragment is created through the manager's FragmentFactory, by class name.
		final Fragment fragment = mainActivity.getSupportFragmentManager().getFragmentFactory().instantiate(mainActivity.getClassLoader(),
				ProjectTreeFragment.class.getName());
		fragment.setArguments(bundle);
		final BaseActivity.ActivityAction action = activity ->
				DrawerFragmentAction.addFragment(mainActivity, fragment, ProjectTreeFragment.class, activity);
		// While paused is set, the fragment transaction is queued for MainActivity. Otherwise it
		// runs now through DialogOwner.execute.
		if (mainActivity.paused) {
			BaseActivity.addPendingAction(MainActivity.class, action);
		} else {
			DialogOwner.execute(null, () -> DrawerFragmentAction.runAction(action, mainActivity));
		}
		// Progress is shown whether the transaction was queued or run at once.
		mainActivity.showProgress(true);
		// The hide check is posted to the drawer layout's queue, so it runs after the current work
		// on that view instead of during run.
		if (mainActivity.mDrawerLayout instanceof DrawerLayout) {
			mainActivity.mDrawerLayout.post(() -> DrawerFragmentAction.hideDrawerFragment(mainActivity));
		}
	}

	public static void runAction(BaseActivity.ActivityAction action, MainActivity activity) {
		action.run(activity);
	}

	public static void hideDrawerFragment(MainActivity activity) {
		// The fragment container is hidden only when a drawer layout exists and isDrawerOpen(Gravity.START)
		// is false.
		if (activity.mDrawerLayout != null && !((DrawerLayout) activity.mDrawerLayout).isDrawerOpen(Gravity.START)) {
			activity.findViewById(R.id.fragment).setVisibility(View.GONE);
		}
	}
}
