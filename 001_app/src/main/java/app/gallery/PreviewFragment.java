/*
 * Shows one tip from a shared TipsViewModel list, chosen by the position passed in the fragment
 * arguments. onCreate gets the view model and the position, and onCreateView inflates the tip
 * layout. onViewCreated then fills the text and images from that list entry.
 */
package app.gallery;

import app.binding.ItemTipBinding;

import app.image.IconPair;

import app.io.SafeRunner;

import app.viewmodel.TipsViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import java.util.List;

public class PreviewFragment extends Fragment {

    public int position;
    public ItemTipBinding binding;
    public TipsViewModel viewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to requireActivity(), not to this fragment, so the tips list is shared with that owner.
        viewModel = new ViewModelProvider(requireActivity()).get(TipsViewModel.class);
        // Arguments must be set before onCreate; a missing key yields position 0.
        position = getArguments().getInt("key_position");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = ItemTipBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Read once when the view is created, so later list changes do not update this view.
        List<IconPair> iconPairs = viewModel.tips.getValue();
        if (iconPairs != null && position < iconPairs.size()) {
            IconPair iconPair = iconPairs.get(position);
            binding.tipText.setText(iconPair.label);
            // A null icon leaves the image as inflated.
            if (iconPair.icon != null) {
                binding.tipImage.setImageBitmap(iconPair.icon);
            }
            if (iconPair.thumbnail != null) {
                binding.tipImageSecond.setVisibility(View.VISIBLE);
                binding.tipImageSecond.setImageBitmap(iconPair.thumbnail);
            } else {
                binding.tipImageSecond.setVisibility(View.GONE);
            }
        } else {
            // A null list or a position past its end is reported, and the views keep their
            // inflated content.
            SafeRunner.reportError(new RuntimeException());
        }
    }
}
