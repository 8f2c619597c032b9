package vfs;

/**
 * Declares no members of its own beyond LoginResult.
 */
public class DefaultLoginResult implements LoginResult {
	
}
