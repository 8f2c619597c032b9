/*
 * Implements Annotations over a plain list. Lookups delegate to the Utils helpers: hasAnnotation
 * goes through findAnnotation, which performs a first-match scan. Iteration and toString come
 * straight from the list.
 */
package annotations;

import java.util.Iterator;
import java.util.List;

import names.QualifiedName;
import kotlin.jvm.internal.Intrinsics;

public final class ListAnnotations implements Annotations {

	private final List<AnnotationDescriptor> annotations;

	public ListAnnotations(List<? extends AnnotationDescriptor> annotations) {
		Intrinsics.checkNotNullParameter(annotations, "annotations");
		// The caller's list is stored without copying, so later changes to it show up in iteration
		// and lookups. The cast is harmless because this class only reads from the list.
		this.annotations = (List<AnnotationDescriptor>) annotations;
	}

	@Override
	public AnnotationDescriptor findAnnotation(QualifiedName fqName) {
		Intrinsics.checkNotNullParameter(fqName, "fqName");
		return Annotations.Utils.findAnnotationIn (this, fqName);
	}

	@Override
	public boolean hasAnnotation(QualifiedName fqName) {
		Intrinsics.checkNotNullParameter(fqName, "fqName");
		return Annotations.Utils.hasAnnotationIn(this, fqName);
	}

	@Override
	public boolean isEmpty() {
		return this.annotations.isEmpty();
	}

	@Override
	public Iterator<AnnotationDescriptor> iterator() {
		return this.annotations.iterator();
	}

	@Override
	public String toString() {
		return this.annotations.toString();
	}
}
