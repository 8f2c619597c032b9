package app.viewmodel2

import android.content.ComponentCallbacks
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import kotlin.reflect.KClass

/**
 * Throws ClassCastException when the owner does not implement ComponentCallbacks.
 */
private fun LifecycleOwner.getComponentScope(): ka.a_2 =
    ea.a_2.a(this as ComponentCallbacks)

/**
 * Same resolution as the fragment variant, without an explicit owner supplier.
 */
fun <T : ViewModel> LifecycleOwner.getViewModel(
    clazz: KClass<T>,
    qualifier: sa.a_2?,
    parameters: (() -> ra.a_2)?
): T {
    val params = ha.a_2(clazz, this, qualifier, parameters = parameters)
    return ha.b_2.c(getComponentScope(), params)
}
