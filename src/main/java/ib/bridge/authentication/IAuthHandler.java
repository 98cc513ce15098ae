/*
 * Declares three verifyAuth overloads taking a client id and password: the byte forms add a hash
 * seed, one adds a group code, and each returns an AuthResult or throws IBException.
 */
package ib.bridge.authentication;

import ib.frame.exception.IBException;

/**
 * Authenticates clients; the factory pools the instances.
 */
public interface IAuthHandler {

	AuthResult verifyAuth(String clientId, byte[] clientPwd, byte[] hashSeed) throws IBException;

	AuthResult verifyAuth(String clientId, String clientPwd) throws IBException;

	AuthResult verifyAuth(String groupCode, String clientId, byte[] clientPwd, byte[] hashSeed) throws IBException;
}
