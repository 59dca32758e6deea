package app.viewmodel;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.image.IconPair;

import java.util.List;

/**
 * The tip pages the tips dialog rendered, shared with the pages (PreviewFragment) through the
 * activity.
 */
public class TipsViewModel extends ViewModel {

    public final MutableLiveData<List<IconPair>> tips = new MutableLiveData<>();
}
