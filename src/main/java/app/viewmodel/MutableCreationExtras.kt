@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.viewmodel

import androidx.lifecycle.viewmodel.CreationExtras

// Entries are kept in the base class's map, which is internal to its module
class MutableCreationExtras(initialExtras: CreationExtras = CreationExtras.Empty) :
    CreationExtras() {

    init {
        // Entries are copied once, so later changes to initialExtras are not seen here.
        map.putAll(initialExtras.map)
    }

    override fun <T> get(key: Key<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return map[key] as? T
    }

    /**
     * Replaces any value already stored under the key.
     */
    operator fun <T> set(key: Key<T>, t: T) {
        map[key] = t
    }
}
