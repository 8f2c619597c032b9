/*
 * Gives view models a progress state, one-shot messages and a CompositeDisposable; subscriptions
 * added to disposable are disposed when the view model is cleared.
 */
package base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import events.EventSource
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the app's view models: the progress state and the messages that BaseViewModelFragment
 * shows, and the Rx work that ends with the view model.
 */
abstract class BaseViewModel : ViewModel() {

    /**
     * first: whether work is under way; second: the text shown meanwhile.
     */
    val state = MutableLiveData<Pair<Boolean, String>>()

    /**
     * A message for the user, delivered once.
     */
    val message = EventSource<String?>()

    protected val disposable = CompositeDisposable()

    override fun onCleared() {
        // clear disposes the held subscriptions but leaves the container usable, unlike dispose.
        disposable.clear()
        super.onCleared()
    }
}
