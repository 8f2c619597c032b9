package vfs;

/**
 * Declares no members of its own beyond PreferenceHelper.
 */
public class DefaultNode implements PreferenceHelper {
	
}
