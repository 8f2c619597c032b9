/*
 * Builds a ViewModel by matching the requested class exactly against the registered initializers
 * and calling the match with the given extras.
 */
package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

class ViewModelFactory(
    private vararg val initializers: ViewModelInitializer<*>
) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        var instance: T? = null

        // The loop does not stop at a match, so the last initializer registered for a class wins.
        initializers.forEach { initializer ->
            if (initializer.clazz == modelClass) {
                instance = initializer.initializer(extras) as? T
            }
        }

        if (instance == null) {
            throw IllegalArgumentException("No initializer set for given class ${modelClass.name}")
        }
        return instance!!
    }
}
