package app.viewmodel;

import androidx.lifecycle.ViewModel;

/**
 * The view model of the process service's store; each runner of the service is handed it.
 */
public class ProcessViewModel extends ViewModel {
}
