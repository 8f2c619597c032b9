/*
 * A static check that delegates to the classifier's own isError flag and adds no logic of its own.
 */
package types;

import descriptors.ClassifierInfo;

public final class ErrorTypes {

	private ErrorTypes() {
	}

	/**
	 * True when the classifier stands for one that could not be resolved.
	 */
	public static boolean isError(ClassifierInfo classifier) {
		return classifier.isError();
	}
}
