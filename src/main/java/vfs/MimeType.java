/*
 * Holds an immutable, serializable pair of MIME type and subtype, both required non-null.
 */
package vfs;

import java.io.Serializable;

import util.Preconditions;

public final class MimeType implements Serializable {
	
	public final String type;
	public final String subtype;
	
	public MimeType(String type, String subtype) {
		Preconditions.checkNotNull(type, "type");
		Preconditions.checkNotNull(subtype, "subtype");
		
		this.type = type;
		this.subtype = subtype;
	}
	
	/**
	 * The literal "undefined" in both parts marks an unknown type. isUndefined checks for exactly
	 * that pair.
	 */
	public static MimeType createUndefined() {
		return new MimeType("undefined", "undefined");
	}
	
	public boolean isUndefined() {
		return "undefined".equals(this.type) && "undefined".equals(this.subtype);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (obj == this)
			return true;
		if (!(obj instanceof MimeType))
			return false;
		
		MimeType other = (MimeType)obj;
		
		// Both parts are compared case-sensitively, so "image/PNG" does not equal "image/png".
		// toString joins them as type/subtype.
		return type.equals(other.type) && subtype.equals(other.subtype);
	}
	
	@Override
	public String toString() {
		return type + "/" + subtype;
	}
	
}
