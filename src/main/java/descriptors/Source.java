package descriptors;

/**
 * Where a declaration comes from (a source file or a compiled class); it adds no members.
 */
public interface Source {
}
