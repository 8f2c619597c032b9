package vfs;

/**
 * What AccountService.login hands back at once; the outcome of the login arrives through
 * getState().
 */
public interface LoginResult {

}
