package com.zennotor.igneous.fragments.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.zennotor.igneous.AdRewardActivity;
import com.zennotor.igneous.Application;
import com.zennotor.igneous.BaseActivity;
import com.zennotor.igneous.R;
import com.zennotor.igneous.addons.AddonAdapter;
import com.zennotor.igneous.addons.AddonManager;
import com.zennotor.igneous.addons.AddonView;
import com.zennotor.igneous.listeners.DialogListener;

import app.billing.BillingManager;

import app.ui.MessageDialogs;

import dialogs.DialogOwner;

public class AddonDialogFragment extends DialogOwner {
    /**
     * Static, so shared by every instance. It is set only when billing is ready and cleared in onDestroy,
     * and updateAddon does nothing while it is null.
     */
    public static AddonAdapter adapter;
    public OnSuccessListener l_first;

    public static AddonAdapter getAdapter() {
        return adapter;
    }

    public static void updateAddon(int addonId, boolean exists) {
        if (adapter != null)
            adapter.setAddonChecked(addonId, exists);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 3 is a reward-ad request. If getActivity() has failedToFill set, the listener completes as a
        // success at once; otherwise it waits for the ad. Code 2 is ignored. Code 1 with RESULT_OK
        // requests the module's addon. Any other code, including 1 without RESULT_OK, shows the
        // action string as an error.
        if (requestCode == 3) {
            l_first = new OnSuccessListener(getChildFragmentManager(), resultCode, (AddonManager.OnSuccessListener) data.getSerializableExtra(getString(R.string.bundle_intent)));

            if (((AdRewardActivity) getActivity()).failedToFill)
                l_first.onComplete(true);
            else
                ((AdRewardActivity) getActivity()).requestAd(l_first);
        } else if (requestCode != 2)
            if (requestCode == 1 && resultCode == Activity.RESULT_OK)
                try {
                    // Exceptions from the request are dropped. The outcome reaches the adapter
                    // only through AddonRequestListener.
                    AddonManager.requestAddonDefault(AddonManager.moduleToAddonId(data.getAction()), new AddonRequestListener(data.getAction()), false);
                } catch (Exception ignored) {}
            else
                MessageDialogs.showSimpleMessage(getString(R.string.message_error_occured), data.getAction(), getParentFragmentManager());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host must implement DialogListener, or attaching fails with a ClassCastException
            // that names the context.
            dialogListener = (DialogListener) context;
        } catch (ClassCastException ignored) {
            throw new ClassCastException(context.toString() + getString(R.string.message_exception_dialog_listener));
        }
    }

    /**
     * A class to handle OnSuccess callback from requesting addon
     */
    public static class AddonRequestListener implements AddonManager.OnSuccessListener{
        private final String module;

        public AddonRequestListener(String module) {
            this.module = module;
        }

        @Override
        public void onComplete(boolean success) {
            // After the dialog is dismissed the adapter is null, so the result is dropped.
            if (getAdapter() != null)
                getAdapter().setAddonChecked(AddonManager.moduleToAddonId(module), success);
        }
    }

    /**
     * A class to handle OnSuccess callback after requesting reward ad
     */
    public static class OnSuccessListener implements AddonManager.OnSuccessListener{
        private FragmentManager fragmentManager;
        private final int resultCode;
        private final AddonManager.OnSuccessListener listener;

        public OnSuccessListener(FragmentManager fragmentManager, int resultCode, AddonManager.OnSuccessListener listener) {
            this.fragmentManager = fragmentManager;
            this.resultCode = resultCode;
            this.listener = listener;
        }

        /**
         * Static so onDestroy can clear the manager while holding the listener's lock.
         */
        public static FragmentManager setFragmentManager(OnSuccessListener onSuccessListener, FragmentManager fragmentManager) {
            onSuccessListener.fragmentManager = fragmentManager;
            return fragmentManager;
        }

        @Override
        public void onComplete(boolean success) {
            // When rewardSkipped is set, the reward is granted whatever the ad outcome. resultCode
            // serves as the addon id for the grant, the timer and the request, in that order.
            if (success || Application.rewardSkipped) {
                AdRewardActivity.grantReward(resultCode);
                AdRewardActivity.startTimer(resultCode);
                try {
                    AddonManager.requestAddonDefault(resultCode, listener, false);
                } catch (Exception ignored) {}
            } else
                synchronized (this){
                    // Checked under the same lock onDestroy holds when clearing it, so this check and the
                    // show can't interleave with the clear.
                    if (fragmentManager != null)
                        MessageDialogs.showSimpleMessage(BaseActivity.appContext.getString(R.string.misc_title_reward_ad_failed), BaseActivity.appContext.getString(R.string.misc_message_reward_ad_failed), fragmentManager);
                }
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialogBuilder(getActivity());
        View v_dialogView = inflateDialogView(getActivity(), R.layout.dialog_addon);

        // Without billing, the list is hidden and the error view shown, and the adapter is left
        // unset.
        if (BillingManager.getInstance().isReady()) {
            AddonView addonView = v_dialogView.findViewById(R.id.recycler_view);
            addonView.initialize(getContext());
            adapter = (AddonAdapter) addonView.getAdapter();
        } else {
            v_dialogView.findViewById(R.id.container).setVisibility(View.GONE);
            v_dialogView.findViewById(R.id.error).setVisibility(View.VISIBLE);
        }

        builder
                .setTitle(getString(R.string.dialog_title_addon))
                .setView(v_dialogView)
                .setPositiveButton(getString(R.string.dialog_button_dismiss), null);

        // Registered here and undone in onDestroy.
        AddonManager.setDialogFragment(this);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AddonManager.clearDialogFragment();
        adapter = null;
        // l_first is non-null only after a code 3 result.
        if (l_first != null)
            synchronized (l_first) {
                OnSuccessListener.setFragmentManager(l_first, null);
            }
    }
}
