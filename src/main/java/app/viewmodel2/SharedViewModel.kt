package app.viewmodel2

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.reflect.KClass

/**
 * Resolves T in this fragment's component scope, using the owner supplied by from.
 */
fun <T : ViewModel> Fragment.getSharedViewModel(
    clazz: KClass<T>,
    qualifier: sa.a_2?,
    from: () -> ViewModelStoreOwner,
    parameters: (() -> ra.a_2)?
): T =
    ha.a_2(clazz, this, qualifier, from, parameters).let { default ->
        ha.b_2.c(ea.a_2.a(this), default)
    }
