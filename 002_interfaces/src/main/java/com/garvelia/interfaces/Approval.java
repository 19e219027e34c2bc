/*
 * Sends payment approval messages to a server over a SocketComm connection and reads back the
 * reply. encryptedExchange frames each request with a fresh 16-byte key that is RSA-encrypted, and
 * a SEED-CBC body. It decrypts the length-checked reply into the caller's buffer. request and
 * requestDiff then send an ACK byte and expect EOT back. If EOT does not arrive and the first
 * reply carries the marker for its card type, convertRequest or convertOther rebuilds the request
 * under a converted header. That request is resent on a new connection and the call returns -100.
 * encryptSign and encryptPIN separately DES-encrypt sign and PIN data locally.
 */
package com.garvelia.interfaces;

import com.garvelia.comm.SocketComm;
import com.garvelia.crypto.Common.BlockMode;
import com.garvelia.crypto.Common.Padding;
import com.garvelia.crypto.DES;
import com.garvelia.crypto.RSA;
import com.garvelia.crypto.Seed;
import com.garvelia.util.Base64;
import com.garvelia.util.Util;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class Approval {

	/**
	 * Sends one buffer and reads one reply into szResponse. Returns the reply length, -4 if send
	 * throws, or -5 if recv throws or the reply does not fit. The buffer is zeroed first, so the
	 * bytes past the reply are 0 for callers that parse fixed offsets.
	 */
	private static int sendAndReceive(SocketComm szSock, byte[] szSend, byte[] szResponse) {
		int nRecvLen = -1;
		byte[] cRecv = null;
		
		try {
			szSock.send(szSend);
		}
		catch(Exception e) {
			return -4;
		}

		try {
			cRecv = szSock.recv();
		}
		catch(Exception e) {
			return -5;
		}

		Arrays.fill(szResponse, (byte)0);
		// Example: a 2100-byte reply into a 2048-byte buffer gives -5 and leaves the buffer all
		// zero. An empty reply gives 0, and nothing is copied.
		nRecvLen = (szResponse.length < cRecv.length) ? -5 : cRecv.length;
		
		if (nRecvLen > 0)
			System.arraycopy(cRecv, 0, szResponse, 0, cRecv.length);

		return nRecvLen;
	}

	/**
	 * Wraps szRequest in the encrypted frame, does one send/recv through sendAndReceive, and
	 * decrypts the reply back into szResponse. Returns the plaintext length, -2 if the frame
	 * cannot be extracted, the -4/-5 codes from sendAndReceive, or -6 when the reply's length
	 * header does not match or decryption yields null.
	 */
	private int encryptedExchange(SocketComm szSock, byte[] szRequest, byte[] szResponse) {
		int nRecvLen = 0;
		byte[] szRealResponse = null;
		byte szResLen[] = new byte[6];
		byte[] szBaseKey = null;
		byte[] szEncKey = null;	// 협의키(데이터 암/복호화 키)를 넘길 때 사용
		byte[] szEncPrefixedData = null;	// 데이터에 프리픽스 붙여서 암호화하여 넘기는 경우
		byte[] szRealSendRequest = null;
		byte[] szPrefixedData = null;
		byte[] tmpBuffer = null;
		ByteBuffer Buff = null;

		// One key per call serves both to encrypt this request and to decrypt its reply, so the
		// reply must be handled inside this same call.
		szBaseKey = Util.getRandomBytes(16);

		szEncKey = RSA.encrypt(szBaseKey);

		// The plaintext is the byte '2' followed by the request, so it is one byte longer than
		// szRequest.
		szPrefixedData = new byte[ szRequest.length + 1 ];
		szPrefixedData[0] = '2';
		System.arraycopy( szRequest, 0, szPrefixedData, 1, szRequest.length );
		szEncPrefixedData = Seed.SeedEncryptCBC( szPrefixedData, szBaseKey );

		// Wipes the plaintext copy once its ciphertext exists.
		Arrays.fill(szPrefixedData, (byte)0);

		// The whole frame must fit in Util.SIZE_OF_BYTEBUFFER bytes; ByteBuffer.put throws
		// BufferOverflowException otherwise. The frame is laid out in this order: a six-digit
		// length of (key block + 1), '2', the RSA-encrypted key, a six-digit ciphertext length,
		// and the ciphertext. Example: a 256-byte key block is written as "000257".
		Buff = ByteBuffer.allocateDirect(Util.SIZE_OF_BYTEBUFFER);
		Buff.put(String.format("%06d", szEncKey.length + 1).getBytes());
		Buff.put((byte) '2');
		Buff.put(szEncKey);
		Buff.put(String.format("%06d", szEncPrefixedData.length).getBytes());	// 암호화 데이터 길이
		Buff.put(szEncPrefixedData);

		szRealSendRequest = Util.getBytes(Buff);
		Buff.clear();

		if (szRealSendRequest == null)
			return -2;

		nRecvLen = sendAndReceive(szSock, szRealSendRequest, szResponse);

		// Wipes the sent frame before the result of the exchange is checked.
		Arrays.fill(szRealSendRequest, (byte)0);
		if (nRecvLen < 0)
			return nRecvLen;

		szRealResponse = new byte[nRecvLen];
		System.arraycopy(szResponse, 0, szRealResponse, 0, szRealResponse.length);

		System.arraycopy( szRealResponse, 0, szResLen, 0, 6 );

		// The first 6 reply bytes are a decimal count of the bytes that follow. Example: a 38-byte
		// reply must start with "000032", and then its last 32 bytes are decrypted with szBaseKey.
		if (Integer.parseInt(new String(szResLen, 0, 6)) == szRealResponse.length - 6) {
			szPrefixedData = new byte[szRealResponse.length - 6];
			System.arraycopy( szRealResponse, 6, szPrefixedData, 0, szPrefixedData.length );
			tmpBuffer = Seed.SeedDecryptCBC(szPrefixedData, szBaseKey);
		}

		if (tmpBuffer == null)
			return -6;

		szRealResponse = tmpBuffer;

		Arrays.fill(szBaseKey, (byte)0);
		// The caller's buffer is replaced by the decrypted plaintext, and its length becomes the
		// return value.
		Arrays.fill(szResponse, (byte)0);
		System.arraycopy(szRealResponse, 0, szResponse, 0, szRealResponse.length);
		nRecvLen = szRealResponse.length;

		return nRecvLen;
	}

	/**
	 * Builds the converted-header request from the original request plus fields cut from the first
	 * response, chosen by nCardGubun and the request's code. Returns null when no rule matches.
	 * Types 1, 2 and 3 hand codes they do not handle to convertOther. All offsets are fixed, so
	 * the request and response must be long enough for every copy, or arraycopy throws.
	 */
	private byte[] convertRequest(int nCardGubun, byte[] szRequest, byte[] szResponse) {
		int nOriginLen = 0;
		int nConvertedLen = 0;
		int nIndex = 0;
		byte[] szOrigin = null;
		String strCode = "";
		String strVanCompCode = "";

		if (nCardGubun == 1) {
			// 신용카드
			strCode = new String(szRequest, 1, 2);

			if (strCode.equals("CA") || strCode.equals("FA")) {
				// 일반승인(CA), 부가세승인(FA)
				nIndex = Util.findValue(szRequest, 0, Util.FS);
				// CA/FA result length is FS index + 81. The request up to FS+39 is followed by 8
				// response bytes from 70, 6 from 28, 20 request bytes from FS+39, 4 from FS+129,
				// two spaces, and 2 from FS+133. The header at offsets 1–2 then becomes "CC".
				nOriginLen = nIndex + 39 + 8 + 6 + 20 + 4 + 2 + 2;
				szOrigin = new byte[nOriginLen];

				System.arraycopy(szRequest, 0, szOrigin, 0, nIndex + 39);	// 구전문(일반승인) ~ 반환번호
				System.arraycopy(szResponse, 70, szOrigin, nIndex + 39, 8);	// 반환번호
				System.arraycopy(szResponse, 28, szOrigin, nIndex + 39 + 8, 6);	// 결과코드
				System.arraycopy(szRequest, nIndex + 39, szOrigin, nIndex + 39 + 8 + 6, 20);
				System.arraycopy(szRequest, nIndex + 39 + 90, szOrigin, nIndex + 39 + 8 + 6 + 20, 4);
				System.arraycopy("  ".getBytes(), 0, szOrigin, nIndex + 39 + 8 + 6 + 20 + 4, 2);	// 할부수수료율
				System.arraycopy(szRequest, nIndex + 39 + 90 + 4, szOrigin, nIndex + 39 + 8 + 6 + 20 + 4 + 2, 2);
				System.arraycopy("CC".getBytes(), 0, szOrigin, 1, 2);	// change 헤더번호
			}
			else if (strCode.equals("DA")) {
				// 가맹점수표승인
				nIndex = Util.findValue(szRequest, 0, Util.FS);
				// DA result length is FS index + 83. The request up to FS+37 is followed by 12
				// response bytes from 70, 6 from 28, and 28 request bytes from FS+37. The header
				// then becomes "DB".
				nOriginLen = nIndex + 37 + 12 + 6 + 28;
				szOrigin = new byte[nOriginLen];

				System.arraycopy(szRequest, 0, szOrigin, 0, nIndex + 37);	// 구전문(가맹점수표승인) ~ 반환번호
				System.arraycopy(szResponse, 70, szOrigin, nIndex + 37, 12);
				System.arraycopy(szResponse, 28, szOrigin, nIndex + 37 + 12, 6);
				System.arraycopy(szRequest, nIndex + 37, szOrigin, nIndex + 37 + 12 + 6, 28);	// 기타

				System.arraycopy("DB".getBytes(), 0, szOrigin, 1, 2);
			}
			else if (strCode.equals("bq")) {
				// 간편 일반승인
				nOriginLen = 274;
				// Fixed 274-byte result. The parts copied add up to 104+9+12+6+138+2+2 = 273
				// bytes, so the final byte stays 0.
				int offs = 104;

				szOrigin = new byte[nOriginLen];

				System.arraycopy(szRequest, 0, szOrigin, 0, offs);
				nIndex = 0;
				System.arraycopy(szResponse, 70 + 1, szOrigin, offs + nIndex, 9);
				nIndex += 9;
				System.arraycopy(szResponse, 147, szOrigin, offs + nIndex, 12);
				nIndex += 12;
				System.arraycopy(szResponse, 28, szOrigin, offs + nIndex, 6);
				nIndex += 6;

				System.arraycopy(szRequest, offs, szOrigin, offs + nIndex, 138);
				nIndex += 138;

				System.arraycopy("01".getBytes(), 0, szOrigin, offs + nIndex, 2);
				nIndex += 2;

				System.arraycopy(szRequest, 248, szOrigin, offs + nIndex, 2);

				System.arraycopy("bs".getBytes(), 0, szOrigin, 1, 2);
			}
			else {
				return convertOther(nCardGubun, szRequest, szResponse);
			}
		}
		else if (nCardGubun == 2 || nCardGubun == 3) {
			// 멤버쉽포인트(2) 또는 쿠폰 사용(3)
			strCode = new String(szRequest, 5, 2);

			// Point and coupon messages start with a 4-digit length, so the code sits at offset 5
			// and response offsets are 4 higher than for credit. The result is the request length
			// minus 54. Example: a 300-byte request becomes 246 bytes, and "0246" is written over
			// the prefix.
			if (strCode.equals("NA") || strCode.equals("NE")) {
				// 멤버쉽포인트/쿠폰 조회 및 사용
				nConvertedLen = szRequest.length - 40 - 20 - 10 + 8 + 6 + 2;
				nOriginLen = nConvertedLen;
				szOrigin = new byte[nOriginLen];

				System.arraycopy(szRequest, 0, szOrigin, 0, 108);
				System.arraycopy(szResponse, 74, szOrigin, 108, 8);	// 반환번호
				System.arraycopy(szResponse, 32, szOrigin, 116, 6);	// 결과코드
				System.arraycopy(szRequest, 108, szOrigin, 122, 20);
				System.arraycopy(szRequest, 198, szOrigin, 142, 4);
				System.arraycopy("  ".getBytes(), 0, szOrigin, 146, 2);
				// Copies the request tail from 202 to its end, which lands at 148 and makes 148 +
				// (len − 202) = len − 54, matching nConvertedLen.
				System.arraycopy(szRequest, 202, szOrigin, 148, szRequest.length - 202);
				System.arraycopy(String.format("%04d", nConvertedLen).getBytes(), 0, szOrigin, 0, 4);
				System.arraycopy("NC".getBytes(), 0, szOrigin, 5, 2);
			}
			else if (strCode.equals("bq")) {
				// 간편 일반승인
				nOriginLen = 277;
				// Same layout as the credit "bq" case, shifted by the 4-byte prefix (request
				// 108/252, response 75/151/32). Here the parts fill all 277 bytes.
				int offs = 108;

				szOrigin = new byte[nOriginLen];

				System.arraycopy(szRequest, 0, szOrigin, 0, offs);
				nIndex = 0;
				System.arraycopy(szResponse, 75, szOrigin, offs + nIndex, 9);
				nIndex += 9;
				System.arraycopy(szResponse, 151, szOrigin, offs + nIndex, 12);
				nIndex += 12;
				System.arraycopy(szResponse, 32, szOrigin, offs + nIndex, 6);
				nIndex += 6;

				System.arraycopy(szRequest, offs, szOrigin, offs + nIndex, 138);
				nIndex += 138;

				System.arraycopy("01".getBytes(), 0, szOrigin, offs + nIndex, 2);
				nIndex += 2;

				System.arraycopy(szRequest, 252, szOrigin, offs + nIndex, 2);

				System.arraycopy("bs".getBytes(), 0, szOrigin, 5, 2);
			}
			else {
				return convertOther(nCardGubun, szRequest, szResponse);
			}
		}
		else if (nCardGubun == 4) {
			// 현금영수증
			strCode = new String(szRequest, 5, 2);

			// Cash receipts map the request code at offset 5 to a replacement code. An unlisted
			// code leaves strVanCompCode empty, so null is returned.
			if (strCode.equals("JA")) {
				strVanCompCode = "JC";
			}
			else if (strCode.equals("JY")) {
				strVanCompCode = "JC";
			}
			else if (strCode.equals("JG")) {
				strVanCompCode = "JI";
			}
			else if (strCode.equals("JM")) {
				strVanCompCode = "JO";
			}
			else if (strCode.equals("HA")) {
				strVanCompCode = "HC";
			}
			else if (strCode.equals("BB")) {
				strVanCompCode = "BD";
			}
			else if (strCode.equals("QB")) {
				strVanCompCode = "QD";
			}
			else if (strCode.equals("BF")) {
				strVanCompCode = "BH";
			}
			else if (strCode.equals("QF")) {
				strVanCompCode = "QH";
			}
			else if (strCode.equals("BL")) {
				strVanCompCode = "BN";
			}
			else if (strCode.equals("QL")) {
				strVanCompCode = "QN";
			}

			// Keeps the request length and patches in place. The code goes at 5, 12 response bytes
			// from 79 go to 128, and 6 response bytes from 34 go to 140.
			if (!strVanCompCode.equals("")) {
				nOriginLen = szRequest.length;
				szOrigin = new byte[nOriginLen];

				System.arraycopy(szRequest, 0, szOrigin, 0, szOrigin.length);
				System.arraycopy(strVanCompCode.getBytes(), 0, szOrigin, 5, 2);
				System.arraycopy(szResponse, 79, szOrigin, 128, 12);
				System.arraycopy(szResponse, 28 + 6, szOrigin, 128 + 12, 6);
			}
		}
		else if (nCardGubun == 5) {
			// 선불카드
			strCode = new String(szRequest, 9, 4);

			// Only code "0200" at offsets 9–12 converts, becoming "0460". The patches reach offset
			// 290, so the request must be at least 290 bytes.
			if (strCode.equals("0200")) {
				strVanCompCode = "0460";
			}

			if (!strVanCompCode.equals("")) {
				nOriginLen = szRequest.length;
				szOrigin = new byte[nOriginLen];

				System.arraycopy(szRequest, 0, szOrigin, 0, szOrigin.length);
				System.arraycopy(strVanCompCode.getBytes(), 0, szOrigin, 9, 4);
				System.arraycopy(szResponse, 94, szOrigin, 272, 12);
				System.arraycopy(szResponse, 49, szOrigin, 272 + 12, 6);
			}
		}
		else if (nCardGubun == 10) {
			// 페이코 바코드 결제
			strCode = new String(szRequest, 12, 1);	// 결제혼합여부

			// Converts only when byte 12 is '1' and byte 13 is '=' or '>'. Byte 13 is set to 'R',
			// and a "B1" at offsets 11–12 also turns offsets 1–2 into "$$".
			if (strCode.equals("1")) {
				strCode = new String(szRequest, 13, 1);	// 결제수단

				if (strCode.equals("=")) {
					// 카드결제
					strVanCompCode = "R";
				}
				else if (strCode.equals(">")) {
					// 간편결제도 카드결제로 변경한다.
					strVanCompCode = "R";
				}

				if (!strVanCompCode.equals("")) {
					nOriginLen = szRequest.length;
					szOrigin = new byte[nOriginLen];

					System.arraycopy(szRequest, 0, szOrigin, 0, szOrigin.length);
					System.arraycopy(strVanCompCode.getBytes(), 0, szOrigin, 13, 1);

					strCode = new String(szRequest, 11, 2);	// 전문구분

					if (strCode.equals("B1")) {
						System.arraycopy("$$".getBytes(), 0, szOrigin, 1, 2);	// B1 => $$
					}
				}
			}
		}

		return szOrigin;
	}

	/**
	 * Fallback conversion for types 1, 2 and 3. It applies only when the response byte at offs+27
	 * is "O" and the 2-character request code at offs+1 is in the table below. It returns a
	 * same-length copy of the request with the new code and two response fields patched in after
	 * the FS position, or null otherwise.
	 */
	private static byte[] convertOther(int nCardGubun, byte[] szRequest, byte[] szResponse) {
		int nOriginLen = 0;
		int nIndex = 0;
		byte[] szOrigin = null;
		String strCode = "";
		String strVanCompCode = "";
		String strTaxFreeMark;
		int offs = 0;

		// 멤버쉽포인트/쿠폰 전문은 앞에 길이 4자리가 붙는다.
		if (nCardGubun == 2 || nCardGubun == 3) {
			offs = 4;
		}		

		// For type 1 this reads response byte 27, and for types 2/3 byte 31, the same bytes
		// request() tests before converting.
		strTaxFreeMark = new String(szResponse, offs + 27, 1);	// 가맹점용/과세사업자용 도장값

		if (strTaxFreeMark.equals("O")) {
			strCode = new String(szRequest, offs + 1, 2);	// 밴사코드가 존재 할 경우에만 변환헤더로 변환한다.

			if (strCode.equals("ba")) {
				strVanCompCode = "bc";
			}
			else if (strCode.equals("bi")) {
				strVanCompCode = "bk";
			}
			else if (strCode.equals("bg")) {
				strVanCompCode = "bm";
			}
			else if (strCode.equals("la")) {
				strVanCompCode = "lc";
			}
			else if (strCode.equals("li")) {
				strVanCompCode = "lk";
			}
			else if (strCode.equals("MA")) {
				strVanCompCode = "MC";
			}
			else if (strCode.equals("pa")) {
				strVanCompCode = "pc";
			}
			else if (strCode.equals("ya")) {
				strVanCompCode = "yc";
			}
			else if (strCode.equals("YA")) {
				strVanCompCode = "YC";
			}
			else if (strCode.equals("ha")) {
				strVanCompCode = "hc";
			}
			else if (strCode.equals("gg")) {
				strVanCompCode = "go";
			}
			else if (strCode.equals("gw")) {
				strVanCompCode = "gy";
			}
			else if (strCode.equals("po")) {
				strVanCompCode = "pq";
			}
			else if (strCode.equals("pu")) {
				strVanCompCode = "pw";
			}
			else if (strCode.equals("pg")) {
				strVanCompCode = "pi";
			}

			if (!strVanCompCode.equals("")) {
				nIndex = Util.findValue(szRequest, 0, Util.FS);
				nOriginLen = szRequest.length;
				szOrigin = new byte[nOriginLen];

				System.arraycopy(szRequest, 0, szOrigin, 0, szOrigin.length);
				System.arraycopy(strVanCompCode.getBytes(), 0, szOrigin, offs + 1, 2);
				// Copies 12 response bytes from offs+70 to FS+12 and 6 from offs+28 to FS+24.
				System.arraycopy(szResponse, offs + 70, szOrigin, nIndex + 12, 12);
				System.arraycopy(szResponse, offs + 28, szOrigin, nIndex + 12 + 12, 6);
				System.arraycopy(strVanCompCode.getBytes(), 0, szOrigin, offs + 1, 2);
			}
		}

		return szOrigin;
	}

	/******************************************************************************************
	 * 이름 : encryptSign
	 * 목적 : sign 데이터를 로컬내에서 암호화
	 * 매개변수 :
	 *   $INPUT : byte[] cSign = 1086 byte SIGN
	 *   $OUTPUT: String szSign = LOTE + (Base64)
	******************************************************************************************/
	public String encryptSign(byte cSign[]) {
		String szSign = null;
		byte cBasicData[] = null;
		byte cEncData[] = null;
		byte cDesKey[] = null;
		char cChars[] = null;

		// Null input, or any length other than 1086, gives null.
		if (cSign == null) {
			return null;
		}

		if (cSign.length != 1024 + 62) {
			return null;
		}

		cBasicData = new byte[1024];
		// Drops the 62-byte leading part and encrypts only the 1024 bytes after it.
		System.arraycopy(cSign, 62, cBasicData, 0, 1024);		

		try {
			// The working DES key is itself obtained by DES-decrypting one stored key with
			// another. Any exception in this block leaves szSign null.
			cDesKey = DES.decrypt(DES.getKey(83), DES.getKey(0), BlockMode.ECB, Padding.NONE);
			// PKCS5 on 1024 bytes, a multiple of the 8-byte DES block, adds a full extra block, so
			// the ciphertext is 1032 bytes before Base64 and the "LOTE" prefix.
			cEncData = DES.encrypt(cBasicData, cDesKey, BlockMode.ECB, Padding.PKCS5);
			cChars = Base64.encode(cEncData);

			szSign = "LOTE" + new String(cChars, 0, cChars.length);
		} catch (Exception e) {
		}

		return szSign;
	}

	/******************************************************************************************
	 * 이름 : encryptPIN
	 * 목적 : 암호화할 PIN 번호를 로컬내에서 암호화
	 * 매개변수 :
	 *   $INPUT : String szFullPAN = 전체 카드번호
	 *            String szPIN = PIN Pad를 통해 받은 비밀번호
	 *   $OUTPUT: String szEncPIN = DES연산 후 Hex String
	 *****************************************************************************************/
	public String encryptPIN(String szFullPAN, String szPIN) {
		String szEncPIN = null;
		int nTail = 12;

		// ANSI X9.8 PIN Block 규격으로 생성
		// 가공할 Account Number는 마지막 체크숫자를 제외한 오른쪽 12자리

		if (szFullPAN == null) {
			return null;
		}

		if (szPIN == null) {
			return null;
		}

		// The PAN must be longer than 12 characters, and the PIN must not be empty, or null is
		// returned.
		if (szFullPAN.length() <= nTail) {
			return null;
		}

		if (szPIN.length() <= 0) {
			return null;
		}

		szFullPAN = szFullPAN.substring(szFullPAN.length() - 1 - nTail);
		szFullPAN = "0000" + szFullPAN;

		// PIN field is a two-digit length, the PIN, and 'F' fill to 16 hex characters. Example:
		// "1234" becomes "041234FFFFFFFFFF", which is 8 bytes. PINs of 14 or more characters get
		// "14" and are cut to 16 characters, so only their first 14 digits count.
		if (szPIN.length() < 14) {
			szPIN = String.format("%02d", szPIN.length()) + szPIN;
			
			for (int i = 0, nMax = 16 - szPIN.length(); i < nMax; i++) {
				szPIN += "F";
			}
		}
		else {
			szPIN = "14" + szPIN;
			szPIN = szPIN.substring(0, 16);
		}

		byte cPIN[] = Util.hexStringToBytes(szPIN);
		byte cPAN[] = Util.hexStringToBytes(szFullPAN);
		byte cPINBlock[] = new byte[8];

		// The PIN block is the byte-wise XOR of the first 8 bytes of the PIN field and the PAN
		// field.
		for (int i = 0; i < cPINBlock.length; i++) {
			cPINBlock[i] = (byte)(cPIN[i] ^ cPAN[i]);
		}

		byte szDESKey[] = null;

		try {
			szDESKey = DES.decrypt(DES.getKey(83), DES.getKey(0), BlockMode.ECB, Padding.NONE);
		} catch (Exception e) {
		}

		byte szEnc[] = null;

		try {
			// Single-block DES-ECB with no padding, using the key derived above. The result is
			// returned as hex text.
			szEnc = DES.encrypt(cPINBlock, szDESKey, BlockMode.ECB, Padding.NONE);
		} catch (Exception e) {
		}

		szEncPIN = Util.bytesToHexString(szEnc);

		return szEncPIN;
	}

	/**
	 * Variant of request for nCardGubun 10 only; every other value returns -1. The request arrives
	 * as text and is turned into bytes by Util.hexStringToBytes before sending. Return codes
	 * follow request(). A conversion is attempted only when response bytes 33–36 read "0000".
	 */
	public int requestDiff(String szURL, int nPort, int nCardGubun, byte[] szRequest, byte[] szResponse, int nTimeout) {
		int nRecvLen = -1;
		int nRet = -1;
		byte cAcknowledge[] = new byte[1];
		byte cRecvAckResp[] = null;
		byte cRealSendData[] = null;
		byte cConvertSendData[] = null;
		SocketComm szSock = null;
		String strCode = "";

		if (szURL == null || szURL == "") {
			return -1;
		}

		if (nPort <= 0) {
			return -1;
		}

		if (szRequest == null) {
			return -1;
		}

		if (szRequest.length <= 0) {
			return -1;
		}

		if (szResponse == null) {
			return -1;
		}

		// The response buffer must hold at least 2048 bytes, which is also the size used for the
		// converted reply.
		if (szResponse.length < 2048) {
			return -1;
		}

		if (nTimeout < 0) {
			return -1;
		}

		if (nCardGubun != 10) {
			return -1;
		}

		if (nCardGubun == 10 && szRequest.length % 2 != 0) {
			return -1;
		}

		if (nCardGubun == 10) {
			cRealSendData = Util.hexStringToBytes(new String(szRequest, 0, szRequest.length));
		}
		else {
			cRealSendData = new byte[szRequest.length];
			System.arraycopy(szRequest, 0, cRealSendData, 0, szRequest.length);
		}

		cAcknowledge[0] = Util.ACK;
		// Only the first byte of the ACK reply is checked. A reply longer than 8 bytes makes
		// sendAndReceive return -5, which is treated as a receive failure.
		cRecvAckResp = new byte[8];
		szSock = new SocketComm();

		try {
			szSock.connect(szURL, nPort, nTimeout, nTimeout);
		}
		catch(Exception e) {
			Arrays.fill(cRealSendData, (byte)0);
			return -3;
		}

		nRecvLen = encryptedExchange(szSock, cRealSendData, szResponse);

		if (nRecvLen < 0) {
			Arrays.fill(cRealSendData, (byte)0);

			try {
				szSock.disConnect();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return nRecvLen;
		}

		nRet = sendAndReceive(szSock, cAcknowledge, cRecvAckResp);

		if (nRet == -4) {
			// send fail
			try {
				szSock.disConnect();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return -7;
		}
		else if (nRet == -5) {
			// recv fail
			nRet = -8;
		}

		// EOT means the first reply is final. Anything else, including a failed receive, closes
		// the socket and may lead to a converted resend.
		if (nRet != -8 && cRecvAckResp[0] == Util.EOT) {
			// EOT 수신
			Arrays.fill(cRealSendData, (byte)0);
		}
		else {
			try {
				szSock.disConnect();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			strCode = "";

			if (nCardGubun == 10) {
				// 디퍼
				strCode = new String(szResponse, 33, 4);
			}
			else if (nCardGubun == 11) {
				strCode = "O";
			}

			if (nCardGubun != 10 || !strCode.equals("0000")) {
				Arrays.fill(cRealSendData, (byte)0);
				return nRecvLen;
			}

			cConvertSendData = convertRequest(nCardGubun, cRealSendData, szResponse);

			Arrays.fill(cRealSendData, (byte)0);

			if (cConvertSendData == null) {
				// 변환헤더를 만들 수 없음
				return -9;
			}

			// The first connection was closed above, so the converted request needs a fresh one.
			szSock = new SocketComm();

			try {
				szSock.connect(szURL, nPort, nTimeout, nTimeout);
			}
			catch(Exception e) {
				// connect fail
				Arrays.fill(cConvertSendData, (byte)0);
				return -103;
			}

			byte cConvertRecvData[] = new byte[2048];
			int nConvertRecvLen = encryptedExchange(szSock, cConvertSendData, cConvertRecvData);

			if (nConvertRecvLen < 0) {
				Arrays.fill(cConvertSendData, (byte)0);
				Arrays.fill(cConvertRecvData, (byte)0);

				try {
					szSock.disConnect();
				}
				catch(Exception e) {
					e.printStackTrace();
				}

				// Converted-exchange failures are shifted by 100 to set them apart from the first
				// exchange. Example: -6 becomes -106 and -4 becomes -104, next to -103 for a
				// failed reconnect.
				return nConvertRecvLen - 100;
			}

			// The ACK result for the converted exchange is not checked.
			sendAndReceive(szSock, cAcknowledge, cRecvAckResp);

			Arrays.fill(szResponse, (byte)0);
			System.arraycopy(cConvertRecvData, 0, szResponse, 0, nConvertRecvLen);

			// 변환헤더로 재전송한 응답
			nRecvLen = -100;

			Arrays.fill(cConvertSendData, (byte)0);
			Arrays.fill(cConvertRecvData, (byte)0);
		}

		try {
			szSock.disConnect();
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		// Asks the JVM to collect the freed key and data buffers. System.gc is only a hint.
		System.gc();
		return nRecvLen;
	}

	/**
	 * Accepts any nCardGubun. The raw request goes through encryptedExchange, then an ACK/EOT
	 * handshake. Returns -1 for bad arguments, -3 if the connect fails, the encryptedExchange
	 * codes, -7 if the ACK send fails, -9 if no converted header can be built, -103 if the
	 * reconnect fails, below -100 if the converted exchange fails, -100 after a converted resend,
	 * and otherwise the reply length.
	 */
	public int request(String szURL, int nPort, int nCardGubun, byte[] szRequest, byte[] szResponse, int nTimeout) {
		int nRecvLen = -1;
		int nRet = -1;

		if (szURL == null || szURL == "") {
			return -1;
		}

		if (nPort <= 0) {
			return -1;
		}

		if (szRequest == null) {
			return -1;
		}

		if (szRequest.length <= 0) {
			return -1;
		}

		if (szResponse == null) {
			return -1;
		}

		if (szResponse.length < 2048) {
			return -1;
		}

		if (nTimeout < 0) {
			return -1;
		}

		// Only type 10 rejects an odd-length request; here the bytes are still sent as they are.
		if (nCardGubun == 10) {
			if (szRequest.length % 2 != 0) {
				return -1;
			}
		}

		byte cAcknowledge[] = new byte[1];
		byte cRecvAckResp[] = null;
		SocketComm szSock = null;
		String strCode = "";

		cAcknowledge[0] = Util.ACK;
		cRecvAckResp = new byte[8];
		szSock = new SocketComm();

		try {
			szSock.connect(szURL, nPort, nTimeout, nTimeout);
		}
		catch(Exception e) {
			return -3;
		}

		nRecvLen = encryptedExchange(szSock, szRequest, szResponse);

		if (nRecvLen < 0) {
			try {
				szSock.disConnect();
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return nRecvLen;
		}

		nRet = sendAndReceive(szSock, cAcknowledge, cRecvAckResp);

		if (nRet == -4) {
			// send fail
			try {
				szSock.disConnect();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			return -7;
		}
		else if (nRet == -5) {
			// recv fail
			nRet = -8;
		}

		// EOT를 받지 못한 경우
		if (nRet == -8 || cRecvAckResp[0] != Util.EOT) {
			try {
				szSock.disConnect();
			}
			catch(Exception e) {
				e.printStackTrace();
			}

			strCode = "";

			// Each card type keeps its conversion marker at a different response offset. Types not
			// listed leave strCode empty, so they return the first reply length without
			// converting.
			if (nCardGubun == 1) {
				// 신용
				strCode = new String(szResponse, 27, 1);
			}
			else if (nCardGubun == 2) {
				// 멤버십포인트
				strCode = new String(szResponse, 31, 1);
			}
			else if (nCardGubun == 3) {
				// 쿠폰
				strCode = new String(szResponse, 31, 1);
			}
			else if (nCardGubun == 4) {
				// 현금
				strCode = new String(szResponse, 33, 1);
			}
			else if (nCardGubun == 5) {
				// 선불카드
				strCode = new String(szResponse, 40, 1);
			}

			// Example: a type 1 response with "O" at byte 27 goes on to conversion. Any other byte
			// returns the first reply as is.
			if (!strCode.equals("O")) {
				return nRecvLen;
			}

			byte cConvertSendData[] = convertRequest(nCardGubun, szRequest, szResponse);

			if (cConvertSendData == null) {
				// 변환헤더를 만들 수 없음
				return -9;
			}

			szSock = new SocketComm();

			try {
				szSock.connect(szURL, nPort, nTimeout, nTimeout);
			}
			catch(Exception e) {
				// connect fail
				return -103;
			}

			byte cConvertRecvData[] = new byte[2048];
			int nConvertRecvLen = encryptedExchange(szSock, cConvertSendData, cConvertRecvData);

			if (nConvertRecvLen < 0) {
				try {
					szSock.disConnect();
				}
				catch(Exception e) {
					e.printStackTrace();
				}

				return nConvertRecvLen - 100;
			}

			sendAndReceive(szSock, cAcknowledge, cRecvAckResp);

			Arrays.fill(szResponse, (byte)0);
			System.arraycopy(cConvertRecvData, 0, szResponse, 0, nConvertRecvLen);

			// 변환헤더로 재전송한 응답
			nRecvLen = -100;

			Arrays.fill(cConvertSendData, (byte)0);
			Arrays.fill(cConvertRecvData, (byte)0);
		}

		// Closes whichever socket is current: the original one after EOT, or the second one after
		// a converted resend.
		try {
			szSock.disConnect();
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.gc();
		return nRecvLen;
	}
}
