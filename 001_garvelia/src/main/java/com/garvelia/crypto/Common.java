package com.garvelia.crypto;

/**
 * 암호화 공통 설정.
 */
public class Common {

	public enum BlockMode {
		ECB
	}

	public enum Padding {
		NONE,
		PKCS5
	}
}
