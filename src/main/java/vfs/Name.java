/*
 * Represents a node name as immutable text plus a MimeType. fromString pairs the text with an
 * undefined type.
 */
package vfs;

import util.Preconditions;

public final class Name {
	
	public final String name;
	
	public final MimeType mimeType;
	
	public Name(String name, MimeType mimeType) {
		Preconditions.checkNotNull(name, "name");
		Preconditions.checkNotNull(mimeType, "mimeType");
		this.name = name;
		this.mimeType = mimeType;
	}
	
	public static Name fromString(String name) {
		return new Name(name, MimeType.createUndefined());
	}
	
	public boolean isEmpty() {
		return name.length() == 0;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof Name))
			return false;
		
		Name other = (Name)obj;
		
		// Equal only when both text and MIME type match, so "a.txt" with an undefined type differs
		// from "a.txt" typed text/plain.
		return name.equals(other.name) && mimeType.equals(other.mimeType);
	}
	
}
