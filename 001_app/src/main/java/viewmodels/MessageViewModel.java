/*
 * ViewModel exposing one observable message string; its LiveData starts with no value set.
 */
package viewmodels;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

public class MessageViewModel extends ViewModel {

    public final MutableLiveData<String> message;

    public MessageViewModel(){
        super();

        message = new MutableLiveData<>();
    }

    public MutableLiveData<String> getMessage() {
        return message;
    }

}
