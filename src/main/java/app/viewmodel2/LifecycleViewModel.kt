/*
 * Resolves a ViewModel for a LifecycleOwner from Koin's root scope and creates it at once by
 * reading the lazy value.
 */
package app.viewmodel2

import android.content.ComponentCallbacks
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getLazyViewModelForClass
import org.koin.core.annotation.KoinInternalApi
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import kotlin.reflect.KClass

/**
 * Casts the owner to ComponentCallbacks, so any other receiver throws ClassCastException; any
 * owner-specific scope is ignored.
 */
@OptIn(KoinInternalApi::class)
private fun LifecycleOwner.getComponentScope(): Scope =
    (this as ComponentCallbacks).getKoin().scopeRegistry.rootScope

fun <T : ViewModel> LifecycleOwner.getViewModel(
    clazz: KClass<T>,
    qualifier: Qualifier?,
    parameters: (() -> ParametersHolder)?
): T {
    return getLazyViewModelForClass(clazz, this as ViewModelStoreOwner, getComponentScope(), qualifier, null, null, parameters).value
}
