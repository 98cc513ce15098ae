package ib.bridge.emma3.constant;

/**
 * EMMA 3.0 서버 상수
 */
public class EMMA3ServerConst {
    
	/**
	 * 서버 공개키 파일명
	 */
	public static final String SERVER_PUBLIC_KEY_FILE_NAME = "bridge_pub.der";

	/**
	 * 서버 개인키 파일명
	 */
	public static final String SERVER_PRIVATE_KEY_FILE_NAME = "bridge_pri.der";

	/**
	 * socket read timeout in ms
	 */
	public static final long DEFAULT_SOCKET_READ_TIMEOUT = 10000;

	/**
	 * Private constructor so this constants holder is never instantiated.
	 */
	private EMMA3ServerConst() {
	}
}
