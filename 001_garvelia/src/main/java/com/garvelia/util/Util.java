package com.garvelia.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.Random;

/**
 * Static helpers for building and parsing byte packets and fixed-length fields.
 */
public class Util {
	
	public static final byte STX = 0x02;
	public static final byte ETX = 0x03;
	public static final byte EOT = 0x04;
	public static final byte ACK = 0x06;
	public static final byte CR = 0x0D;
	public static final byte NAK = 0x15;
	public static final byte ESC = 0x1B;
	public static final byte FS = 0x1C;
	
	public static final String ENCODING = "ksc5601";
	public static final int SIZE_OF_BYTEBUFFER = 8192;
	
	/**
	 * short형 데이터를 byte배열로 변환한다.
	 * @param data short형 데이터 (2byte)
	 * @return short형 데이터와 동일한 값을 가진 byte배열(2byte)
	 */
	public static byte[] shortToByte(short data) {
		byte[] arrByte = new byte[2];
		// Big-endian, high byte first: 0x1234 gives {0x12, 0x34}.
		arrByte[0] = (byte)((data & 0xFF00) >>> 8);
		arrByte[1] = (byte)(data & 0xFF);
		return arrByte;
	}

	/**
	 * short형 데이터를 담고있는 byte배열을 short형 데이터로 변환한다.
	 * @param arrByte 입력데이터
	 * @return short형 데이터
	 */
	public static short byteToShort(byte[] arrByte) {
		// Null or a length other than 2 yields 0, the same as a valid zero value.
		if(arrByte == null || arrByte.length != 2)
			return 0;
		short data = 0;
		// Compound assignment narrows to short implicitly; {0x12, 0x34} becomes 0x1234.
		data |= (arrByte[0] & 0xFF) << 8;
		data |= (arrByte[1] & 0xFF);
		return data;
	}
	
	/**
	 * int 형 데이터를 byte데이터로 변환한다.
	 * @param data int 형 데이터 (4byte)
	 * @return int 형 데이터와 동일한 값을 가진 byte배열(4byte)
	 */
	public static byte[] intToByte(int data) {
		byte[] arrByte = new byte[4];
		arrByte[0] = (byte)((data & 0xFF000000) >>> 24);
		arrByte[1] = (byte)((data & 0xFF0000) >>> 16);
		arrByte[2] = (byte)((data & 0xFF00) >>> 8);
		arrByte[3] = (byte)(data & 0xFF);
		return arrByte;
	}

	/**
	 * int 형 데이터를 담고있는 byte배열을 int 형 데이터로 변환한다.
	 * @param arrByte 입력데이터
	 * @return int 형 데이터
	 */
	public static int byteToInt(byte[] arrByte) {
		// Null or a length other than 4 yields 0, the same as a valid zero value.
		if(arrByte == null || arrByte.length != 4)
			return 0;
		int data = 0;
		data |= (arrByte[0] & 0xFF) << 24;
		data |= (arrByte[1] & 0xFF) << 16;
		data |= (arrByte[2] & 0xFF) << 8;
		data |= (arrByte[3] & 0xFF);
		return data;
	}

	/**
	 * 기존 바이트데이터에 인자로 입력받은 바이트값을 특정한 위치에 삽입한다.
	 * @param bytes 원본 바이트데이터
	 * @param srcPosition 데이터를 삽입할 위치
	 * @param b 삽입할 데이터
	 * @return 삽입된 데이터로부터 발생된 새로운 바이트 데이터
	 */
	public static byte[] insertBytes(byte[] bytes, int srcPosition, byte b) {
		byte[] singleData = {b};
		return insertBytes(bytes, srcPosition, singleData);
	}
	
	/**
	 * 기존 바이트데이터에 인자로 입력받은 바이트데이터를 특정한 위치에 삽입한다.
	 * @param bytes 원본 바이트데이터
	 * @param srcPosition 데이터를 삽입할 위치
	 * @param data 삽입할 데이터
	 * @return 삽입된 데이터로부터 발생된 새로운 바이트데이터
	 */
	public static byte[] insertBytes(byte[] bytes, int srcPosition, byte[] data) {
		if(bytes == null)
			return data;
		if(data == null)
			return bytes;
		byte[] ret = new byte[bytes.length + data.length];
		// srcPosition must lie in 0..bytes.length or arraycopy throws; a null argument returns the
		// other array itself rather than a copy.
		System.arraycopy(bytes, 0, ret, 0, srcPosition);
		System.arraycopy(data, 0, ret, srcPosition, data.length);
		System.arraycopy(bytes, srcPosition, ret, srcPosition + data.length, bytes.length - srcPosition);
		return ret;
	}
	
	/**
	 * 기존 바이트데이터에서 특정한 위치로부터 deleteLength 만큼 삭제한다.
	 * @param bytes 원본 바이트데이터
	 * @param position 데이터를 삭제할 위치
	 * @param deleteLength 삭제할 데이터 길이
	 * @return 삭제된 데이터로부터 발셍된 새로운 바이트데이터
	 */
	public static byte[] deleteBytes(byte[] bytes, int position, int deleteLength) {
		byte[] ret = new byte[bytes.length - deleteLength];
		System.arraycopy(bytes, 0, ret, 0, position);
		System.arraycopy(bytes, position + deleteLength, ret, position, ret.length - position);
		return ret;
	}
	
	/**
	 * 입력된 바이트배열의 시작지점과 길이를 받아 시작지점으로부터 특정한 길이만큼의 데이터를 리턴한다.
	 * @param bytes 바이트배열
	 * @param position 시작지점
	 * @param size 길이
	 * @return position으로부터 size만큼의 바이트배열
	 */
	public static byte[] subBytes(byte[] bytes, int position, int size) {
		byte[] ret = new byte[size];
		System.arraycopy(bytes, position, ret, 0, size);
		return ret;
	}
	
	/**
	 * Hex String을 byte배열로 변환한다.
	 * @param strHex Hexadecimal 형식으로 표현되어 있는 String(0~9,a~f, A~F)
	 * @return Hex String과 동일한 데이터를 가져지는 byte배열
	 */
	public static byte[] hexStringToBytes(String strHex) {
		if(strHex == null || strHex.length() == 0)
			return null;
		// An odd-length string drops its last digit: "ABC" gives one byte. A non-hex pair throws
		// NumberFormatException.
		byte[] result = new byte[strHex.length()/2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(strHex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
	
	/**
	 * byte배열을 Hex String으로 변환한다.
	 * @param bytes 바이트배열
	 * @return 바이트배열의 값을 Hex String으로 표현한 값(0~9, A~F)
	 */
	public static String bytesToHexString(byte[] bytes) {
		// Empty input returns null, not an empty string.
		if(bytes == null || bytes.length == 0)
			return null;
		StringBuffer strHex = new StringBuffer(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			// Prefixing "0" and keeping the last two chars pads single digits: 0x0A gives "00A",
			// then "0A".
			String strTemp = "0" + Integer.toHexString(0xFF & bytes[i]);
			strHex.append(strTemp.substring(strTemp.length() - 2).toUpperCase());
		}
		return strHex.toString();
	}
	
	/**
	 * ByteBuffer에 입력된 데이터를 byte배열로 리턴한다.
	 * @param bytes ByteBuffer객체의 instance
	 * @return ByteBuffer로부터 추출한 byte배열
	 */
	public static byte[] getBytes(ByteBuffer bytes) {
		// The current position is taken as the end of the written data, so 5 bytes put gives a
		// 5-byte array; the position is restored afterwards so later puts keep appending.
		int size = bytes.position(); 
		byte[] ret = new byte[size];
		bytes.rewind();
		bytes.get(ret);
		bytes.position(size);
		return ret;
	}
	
	/**
	 * ByteBuffer에 입력된 데이터를 offset부터 length만큼의 데이터를 추출하여 byte배열로 리턴한다.
	 * @param bb 바이트 버퍼
	 * @param offset 추출을 시작할 버퍼의 위치
	 * @param length offset으로부터 추출할 데이터의 길이
	 * @return 버퍼로부터 추출한 배열
	 */
	public static byte[] getBytes(ByteBuffer bb, int offset, int length) {
		// Bounds are checked against capacity, not limit; the caller's position is restored so
		// reading here does not move the write point.
		if((offset+length) > bb.capacity())
			return null;
		int size = bb.position(); 
		byte[] ret = new byte[length];
		bb.position(offset);
		bb.get(ret, 0, ret.length);
		bb.position(size);
		return ret;
	}

	/**
	 * 입력된 패킷으로부터 LRC값을 계산하여 반환한다.
	 * @param packet LRC를 구할 패킷 데이터
	 * @return 패킷의 LRC값
	 */
	public static byte getLRC(byte[] packet) {
		if(packet == null)
			return (byte)-1;
		// XOR of every byte; an empty array gives 0. The -1 returned for null is also a possible
		// real LRC.
		byte LRC = 0;
		for(int i=0; i<packet.length; i++) {
			LRC = (byte)(packet[i] ^ LRC);
		}
		return LRC;
	}
	
	/**
	 * 지정된 길이만큼의 랜덤 값을 리턴한다.
	 * @param size 생성하고자 하는 랜덤 데이터의 길이
	 * @return 지정된 길이만큼의 랜덤 데이터
	 */
	public static byte[] getRandomBytes(int size) {
		char[] hexChar = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		Random random = new SecureRandom();
		StringBuilder sb = new StringBuilder();
		// Two hex digits per byte, so size*2 digits give size bytes; size 0 returns null through
		// hexStringToBytes.
		for(int i=0; i<(size*2); i++) {
			sb.append(hexChar[random.nextInt(hexChar.length)]);
		}
		return Util.hexStringToBytes(sb.toString()); 
	}
	
	/**
	 * 현재의 날짜와 시간 데이터를 입력된 포멧과 지역정보에 따라 문자열로 변환하여 리턴한다.
	 * @param datePattern 날짜와 시간의 표현형식 (ex. yyyy.MM.dd HH:mm:ss:SS)
	 * @param locale 날짜와 시간을 표현하는 지역 (ex. Locale.KOREA, Locale.ENGLISH, ...)
	 * @return 날짜와 시간의 문자열
	 */
	public static String getCurrentTime(String datePattern, Locale locale) {
		if(datePattern == null)
			datePattern = "yyyy.MM.dd HH:mm:ss:SS";
		if(locale == null)
			locale = Locale.KOREA;
		SimpleDateFormat sdfTime = new SimpleDateFormat(datePattern, locale);
		Date sendDate = new Date(System.currentTimeMillis());
		String strTime = sdfTime.format(sendDate);
		return strTime;
	}
	
	/**
	 * 문자를 [정형데이터-X]에 따라 정해진 길이(1글자)로 표현해야 할 경우 호출하여 변환된 값을 초기화한다.
	 * @param data 문자데이터(1글자) (ex. A -> [41])
	 * @return 지정된 길이 값만큼 구성된 데이터
	 */
	public static byte[] convertToTypeX(char data) {
		return convertToTypeX(String.valueOf(data), 1);
	}
	
	/**
	 * 문자열을 [정형데이터-X]에 따라 정해진 길이만큼 표현해야 할 경우 호출하여 변환된 값을 초기화한다.
	 * @param data 문자열
	 * @param size 문자열을 변환 후의 길이
	 * @return 지정된 길이 값만큼 구성된 데이터
	 */
	public static byte[] convertToTypeX(String data, int size) {
		// Encoded with ENCODING, the charset restoreTypeX decodes with.
		return convertToTypeX(data.getBytes(Charset.forName(ENCODING)), size);
	}
	
	/**
	 * byte배열 데이터를 [정형데이터-X]에 따라 정해진 길이만큼 표현해야 할 경우 호출하여 변환된 값을 초기화한다.
	 * @param arrByteData byte배열 문자열
	 * @param size byte배열 데이터를 변환 후의 길이
	 * @return 지정된 길이 값만큼 구성된 데이터
	 */
	public static byte[] convertToTypeX(byte[] arrByteData, int size) {
		byte[] ret = new byte[size];
		// Left-aligned and space-padded, truncated on the right: "AB" with size 4 gives "AB  ".
		Arrays.fill(ret, (byte)0x20);
		if(arrByteData.length < size)
			System.arraycopy(arrByteData, 0, ret, 0, arrByteData.length);
		else
			System.arraycopy(arrByteData, 0, ret, 0, size);
		return ret;
	}
	
	/**
	 * [정형데이터-X]에 따라 정해진 길이의 데이터를 문자열로 변환하기위해 호출한다.
	 * @param arrByteData 변환하고자 하는 byte배열
	 * @param offset 변환을 시작할 byte배열의 위치
	 * @param strLen offset으로부터 변환할 길이
	 * @return 변환된 문자열
	 */
	public static String restoreTypeX(byte[] arrByteData, int offset, int strLen) {
		// Stays null when the range is out of bounds or the charset is unavailable, since the
		// exception is swallowed.
		String strConverted = null;
		try {
			strConverted = new String(arrByteData, offset, strLen, ENCODING);
		} catch (Exception e) {
		}
		return strConverted;
	}
	
	/**
	 * 정수형태의 데이터를 [정형데이터-9]에 따라 정해진 길이만큼 표현해야 할 경우 호출하여 변환된 값을 초기화한다.
	 * @param data 정수형태의 데이터
	 * @param size 정해진 문자열 길이(오른쪽정렬, 좌측에 0[0x30]으로 나머지 채움)
	 * @return 정수데이터로부터 변환된 byte배열
	 */
	public static byte[] convertToType9(int data, int size) {
		return convertToType9(String.format("%d", data), size);
	}
	
	/**
	 * 숫자로 구성된 문자열을 [정형데이터-9]에 따라 정해진 길이만큼 표현해야 할 경우 호출하여 변환된 값을 초기화한다.
	 * @param strData 숫자로만 구성된 문자열
	 * @param size 숫자를 변환 후의 길이(오른쪽정렬, 좌측에 0[0x30]으로 나머지 채움)
	 * @return 지정된 길이 값만큼 구성된 데이터
	 */
	public static byte[] convertToType9(String strData, int size) {
		// getBytes() uses the platform default charset, while restoreFromType9 decodes with
		// ENCODING.
		return convertToType9(strData.getBytes(), size);
	}

	/**
	 * byte배열로 구성된 문자열을 [정형데이터-9]에 따라 정해진 길이만큼 표현해야 할 경우 호출하여 변환된 값을 초기화한다.
	 * @param arrByteData 문자를 byte배열로 표현한 배열
	 * @param size 변환 후의 길이
	 * @return [정형데이터-9] 형식에 따라 서식화 된 결과값
	 */
	public static byte[] convertToType9(byte[] arrByteData, int size) {
		byte[] ret = new byte[size];
		// Right-aligned and zero-padded: "42" with size 5 gives "00042"; longer input keeps its
		// leftmost bytes, so "123456" with size 4 gives "1234".
		Arrays.fill(ret, (byte)0x30);
		if(arrByteData.length < size)
			System.arraycopy(arrByteData, 0, ret, size-arrByteData.length, arrByteData.length);
		else
			System.arraycopy(arrByteData, 0, ret, 0, size);
		return ret;
	}

	/**
	 * [정형데이터-9]에 따라 정해진 길이의 데이터를 정수형태로 변환하기위해 호출한다.
	 * @param arrByteData 변환하고자 하는 byte배열
	 * @param offset 변환을 시작할 byte배열의 지점
	 * @param strLen offset으로부터 변환할 길이
	 * @return 변환된 정수 값
	 */
	public static int restoreFromType9(byte[] arrByteData, int offset, int strLen) {
		// Integer.MIN_VALUE marks failure: a bad charset, an out-of-range slice or non-numeric
		// text all return it instead of throwing.
		int iConverted = Integer.MIN_VALUE;
		try {
			String strConverted = new String(arrByteData, offset, strLen, ENCODING);
			if(strConverted != null)
				iConverted = Integer.parseInt(strConverted);
		} catch (Exception e) {
		}
		return iConverted;
	}
	
	/**
	 * offset부터 value와 같은 값을 찾아 그 위치를 리턴한다. 없으면 배열의 길이를 리턴한다.
	 */
	public static int findValue(byte[] arrByte, int offset, byte value) {
		int idx = offset;
		// Returns arrByte.length when not found; an offset already past the end is returned
		// unchanged.
		while(idx < arrByte.length && arrByte[idx] != value)
			idx += 1;
		return idx;
	}
}
