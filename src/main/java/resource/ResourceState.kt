/*
 * Bundles a load state with optional data and an optional message. The companion factories fix
 * which fields each state fills: only error carries a message, and success takes its data as T
 * rather than T?.
 */
package resource

enum class LoadState {
    LOADING,
    SUCCESS,
    ERROR
}

/**
 * The state of data being loaded: the data once loaded, or the message of the failure.
 */
class ResourceState<T>(val loadState: LoadState, val data: T?, val message: String?) {

    companion object {
        fun <T> loading(data: T?): ResourceState<T> = ResourceState(LoadState.LOADING, data, null)

        fun <T> success(data: T): ResourceState<T> = ResourceState(LoadState.SUCCESS, data, null)

        fun <T> error(message: String?, data: T?): ResourceState<T> =
            ResourceState(LoadState.ERROR, data, message)
    }
}
