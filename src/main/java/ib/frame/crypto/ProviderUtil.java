package ib.frame.crypto;

import java.lang.reflect.InvocationTargetException;
import java.security.Provider;
import java.security.Security;

public class ProviderUtil {

	private static final String BC_CLASS = "org.bouncycastle.jce.provider.BouncyCastleProvider";

	/**
	 * Registers the BouncyCastle provider ("BC") by class name, unless it is already there.
	 */
	public static synchronized void addProvider() throws ClassNotFoundException, InstantiationException,
			IllegalAccessException {
		if (Security.getProvider("BC") != null) {
			return;
		}
		Provider provider;
		try {
			provider = (Provider) Class.forName(BC_CLASS).getDeclaredConstructor().newInstance();
		} catch (NoSuchMethodException e) {
			InstantiationException ie = new InstantiationException(BC_CLASS + " has no default constructor");
			ie.initCause(e);
			throw ie;
		} catch (InvocationTargetException e) {
			InstantiationException ie = new InstantiationException(BC_CLASS + " constructor failed");
			ie.initCause(e.getCause());
			throw ie;
		}
		Security.addProvider(provider);
	}
}
