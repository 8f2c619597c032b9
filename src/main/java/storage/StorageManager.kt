package storage

/**
 * Makes the values that member scopes compute once and then keep.
 */
interface StorageManager {
    /**
     * The returned function runs computable on its first call and returns that result from then on.
     */
    fun <T : Any> createLazyValue(computable: () -> T): () -> T
}
