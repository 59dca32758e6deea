package viewmodels;

import androidx.lifecycle.e0_2;
import androidx.lifecycle.t_2;

public class MessageViewModel extends e0_2 {

    /**
     * Final, so getMessage always returns the same holder for this model's lifetime.
     */
    public final t_2<String> message;

    public MessageViewModel(){
        super();

        message = new t_2<>();
    }

    public t_2<String> getMessage() {
        return message;
    }

}
