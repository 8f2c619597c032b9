/*
 * Returns a ViewModel of clazz from the store owner that from supplies, via Koin's
 * viewModelForClass, reading the lazy value so the instance is created at call time.
 */
package app.viewmodel2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.androidx.viewmodel.ext.android.viewModelForClass
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import kotlin.reflect.KClass

fun <T : ViewModel> Fragment.getSharedViewModel(
    clazz: KClass<T>,
    qualifier: Qualifier?,
    from: () -> ViewModelStoreOwner,
    parameters: (() -> ParametersHolder)?
): T =
    viewModelForClass(clazz, qualifier, from, null, null, parameters).value
