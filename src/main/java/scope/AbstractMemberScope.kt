/*
 * Lists a classifier's declared functions once. The constructor wraps computeDeclaredFunctions in
 * a lazy value from the storage manager, and getDeclaredFunctions calls that value. A subclass's
 * compute method therefore runs at the first call, not while the object is being constructed.
 */
package scope

import descriptors.ClassifierInfo
import descriptors.FunctionMember
import storage.StorageManager

/**
 * The members of one classifier; a subclass says which functions it declares.
 */
abstract class AbstractMemberScope(storageManager: StorageManager, private val containingClass: ClassifierInfo) {

    private val declaredFunctions: () -> List<FunctionMember> = storageManager.createLazyValue { computeDeclaredFunctions() }

    protected abstract fun computeDeclaredFunctions(): List<FunctionMember>

    fun containingClassifier(): ClassifierInfo = containingClass

    /**
     * The declared functions, computed on first use.
     */
    fun getDeclaredFunctions(): List<FunctionMember> = declaredFunctions()
}
