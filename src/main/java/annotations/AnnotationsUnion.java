package annotations;

import runtime.Checks;

public final class AnnotationsUnion {

	public static final Annotations union(Annotations first, Annotations second) {
		Checks.checkParameterNotNull(first, "first");
		Checks.checkParameterNotNull(second, "second");
		Annotations result;
		// Returns one input unchanged when the other is empty; only two non-empty sets get a
		// CompositeAnnotations.
		if (first.isEmpty()) {
			result = second;
		} else {
			result = second.isEmpty() ? first : new CompositeAnnotations (first, second);
		}
		return result;
	}
}
