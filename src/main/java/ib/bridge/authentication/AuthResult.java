package ib.bridge.authentication;

/**
 * Result of a generic authentication through IAuthHandler.verifyAuth.
 */
public class AuthResult {
}
