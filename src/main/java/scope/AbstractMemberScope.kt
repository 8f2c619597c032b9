package scope

import descriptors.ClassifierInfo
import descriptors.FunctionMember
import storage.StorageManager

/**
 * The members of one classifier; a subclass says which functions it declares.
 */
abstract class AbstractMemberScope(storageManager: StorageManager, private val containingClass: ClassifierInfo) {

    private val functionTypes: () -> List<FunctionMember> = storageManager.createLazyValue { computeFunctionTypes() }

    protected abstract fun computeFunctionTypes(): List<FunctionMember>

    fun containingClassifier(): ClassifierInfo = containingClass

    /**
     * The declared functions, computed on first use.
     */
    fun getFunctionTypes(): List<FunctionMember> = functionTypes()
}
