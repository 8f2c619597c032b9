/*
 * Presents several Annotations sets as one: name lookups ask each set in turn and stop at the
 * first hit, while isEmpty and iteration walk every set.
 */
package annotations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import names.QualifiedName;
import kotlin.jvm.internal.Intrinsics;

/**
 * The annotations of several sets read as one, in the order the sets are given.
 */
public final class CompositeAnnotations implements Annotations {

	private final List<Annotations> delegates;

	public CompositeAnnotations(Annotations... delegates) {
		this.delegates = Arrays.asList(delegates);
	}

	@Override
	public AnnotationDescriptor findAnnotation(QualifiedName fqName) {
		// A null name fails here, before any set is asked.
		Intrinsics.checkNotNullParameter(fqName, "fqName");
		for (Annotations delegate : delegates) {
			// When two sets both hold fqName, the earlier set's descriptor is returned and the
			// later one is never looked at.
			AnnotationDescriptor found = delegate.findAnnotation(fqName);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Override
	public boolean hasAnnotation(QualifiedName fqName) {
		Intrinsics.checkNotNullParameter(fqName, "fqName");
		for (Annotations delegate : delegates) {
			if (delegate.hasAnnotation(fqName)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		// With no sets at all the loop never runs and the result is true.
		for (Annotations delegate : delegates) {
			if (!delegate.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public Iterator<AnnotationDescriptor> iterator() {
		// Descriptors are gathered into a fresh list first, so later changes to the sets do not
		// reach an iterator already handed out.
		List<AnnotationDescriptor> all = new ArrayList<>();
		for (Annotations delegate : delegates) {
			for (AnnotationDescriptor descriptor : delegate) {
				all.add(descriptor);
			}
		}
		return all.iterator();
	}

	@Override
	public String toString() {
		return delegates.toString();
	}
}
