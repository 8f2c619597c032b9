/*
 * Holds a fixed description of one member function, the element type of the lists that member
 * scopes compute. Every field is set once in the constructor and afterwards only read.
 */
package descriptors;

import names.SimpleName;

/**
 * A member function of a classifier: its name, its owner, how many value parameters it takes and
 * whether it is a suspend function.
 */
public final class FunctionMember {

	private final SimpleName name;
	private final ClassifierInfo containingClassifier;
	private final int valueParameterCount;
	private final boolean isSuspend;

	public FunctionMember(SimpleName name, ClassifierInfo containingClassifier, int valueParameterCount, boolean isSuspend) {
		this.name = name;
		this.containingClassifier = containingClassifier;
		this.valueParameterCount = valueParameterCount;
		this.isSuspend = isSuspend;
	}

	public SimpleName getName() {
		return name;
	}

	public ClassifierInfo getContainingClassifier() {
		return containingClassifier;
	}

	public int getValueParameterCount() {
		return valueParameterCount;
	}

	public boolean isSuspend() {
		return isSuspend;
	}

	@Override
	public String toString() {
		// Gives a short signature: a suspend function run of class a.B with two parameters prints
		// "suspend a.B.run/2". An owner whose qualified name is null prints "null.run/2", since
		// concatenation writes null as text.
		return (isSuspend ? "suspend " : "") + containingClassifier.getFqName() + "." + name + "/" + valueParameterCount;
	}
}
