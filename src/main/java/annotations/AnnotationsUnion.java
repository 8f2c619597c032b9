/*
 * Merges two annotation collections, returning one argument unchanged when the other is empty and
 * a CompositeAnnotations of both otherwise.
 */
package annotations;

import kotlin.jvm.internal.Intrinsics;

public final class AnnotationsUnion {

	public static final Annotations union(Annotations first, Annotations second) {
		Intrinsics.checkNotNullParameter(first, "first");
		Intrinsics.checkNotNullParameter(second, "second");
		Annotations result;
		if (first.isEmpty()) {
			result = second;
		} else {
			// Reached only when first is non-empty, so an empty second returns first itself.
			result = second.isEmpty() ? first : new CompositeAnnotations (first, second);
		}
		return result;
	}
}
