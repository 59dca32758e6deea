package app.project;

import androidx.fragment.app.Fragment;

import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.screen.main.MainActivity;

import dialogs.DialogOwner;

/**
 * Action on the main activity that applies a transaction to its current fragment.
 */
public final class FragmentShowAction implements BaseActivity.ActivityAction {

	public static void replaceFragment(Fragment fragment, BaseActivity activity) {
		activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
	}

	@Override
	public void run(BaseActivity baseActivity) {
		final MainActivity activity = (MainActivity) baseActivity;
		final Fragment fragment = activity.getCurrentFragment();
		// The fragment is captured now because the action may only run later, from the pending
		// queue.
		final BaseActivity.ActivityAction action = activity2 ->
				FragmentShowAction.replaceFragment(fragment, activity2);
		// Nothing happens without a current fragment. While paused is set, the action is queued
		// for MainActivity instead of running now.
		if (fragment != null) {
			if (activity.paused) {
				BaseActivity.addPendingAction(MainActivity.class, action);
			} else {
				DialogOwner.execute(null, () -> FragmentShowAction.runAction(action, activity));
			}
		}
	}

	public static void runAction(BaseActivity.ActivityAction action, MainActivity activity) {
		action.run(activity);
	}
}
