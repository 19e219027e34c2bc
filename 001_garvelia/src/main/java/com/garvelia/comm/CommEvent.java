/*
 * Carries one message from the serial layer to a listener as an int type code plus a raw byte
 * array, and the array is also the EventObject source. The codes fall in bands: 0 to 2 general,
 * the 1000s link and framing errors, the 2000s device data, and the 2400s decoded terminal
 * replies. In the code shown, SerialComm raises ERROR_NONE with each received line and a few error
 * codes, and Cat turns those lines into 2400-series events.
 */
package com.garvelia.comm;

import java.util.EventObject;

/**
 * 시리얼 통신 응답 메시지를 가지고 있는 이벤트 클래스. 
 * CommEventListener를 통해 전달됨.
 */
public class CommEvent extends EventObject 
{
	private static final long serialVersionUID = -2743174828947877129L;

	/**
	 * For ERROR_NONE the data is the raw line read from the port, not an error text.
	 */
	public static final int ERROR_NONE = 0;
	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_SYSTEM = 2;
	
	/**
	 * In the code shown, the error codes from 1000 up carry the exception's toString() as bytes,
	 * or a timeout message for ERROR_NONE_RESPONSE.
	 */
	public static final int ERROR_CONNECTION = 1000;
	public static final int ERROR_DISCONNECTION = 1001; 
	public static final int ERROR_WRITE = 1002; 
	public static final int ERROR_READ = 1003;
	
	public static final int ERROR_NONE_RESPONSE = 1004;
	public static final int ERROR_UNKOWN_COMMAND = 1005;
	
	public static final int ERROR_STX = 1006;
	public static final int ERROR_ETX = 1007;
	public static final int ERROR_LENGTH = 1008;
	public static final int ERROR_LRC = 1009;
	
	public static final int ERROR_APPROVING = 1100;
	
	public static final int ERROR_MSR_DATA_DECRYPTION = 1300;
	
	public static final int ERROR_SIGN_DATA_SHORTFALL = 1301;
	
	public static final int MSR_DATA = 2000;
	public static final int SIGN_DATA = 2001;
	
	public static final int APPROVAL = 2100;
	public static final int NETWORK_CANCEL = 2101;
	
	public static final int TERMINAL_INIT = 2200;
	public static final int REAL_TIME_COORD = 2201;
	public static final int SIGN_CANCEL = 2202;
	
	public static final int PIN = 2203;
	public static final int ENCRYPTED_PIN = 2204;
	public static final int MESSAGE_SHOWING = 2205;
	public static final int REAL_TIME_PIN = 2206;
	public static final int RF_CARD_NUMBER = 2207;
	
	public static final int IMAGE = 2208;
	public static final int RF_IC_DATA = 2209;
	public static final int RF_IC_FINISH = 2210;
	
	public static final int SIGN_CONNECTION_SUCCESS = 2300;
	public static final int SIGN_STARTING = 2301;
	public static final int WATCHDOG = 2302;
	public static final int END = 2303;

    /**
     * Cat fires these after it decodes a reply. Each one maps from a single reply command byte,
     * except CAT_TRADE_RESULT, which is raised for a variable-length message whose length field
     * checks out.
     */
    public static final int ACK = 2400;
    public static final int NAK = 2401;
    public static final int DLE = 2402;
    public static final int COMM_START = 2403;
    public static final int TRAN_RECV = 2404;
    public static final int IC_CARD_REMOVE = 2405;
    public static final int IC_CARD_BLOCK = 2406;
    public static final int FALL_BACK = 2407;
    public static final int FIRST_REJECT = 2408;
    public static final int CAT_TRADE_RESULT = 2409;
    public static final int CAT_SIGN_START = 2410;
    public static final int CAT_SIGN_END = 2411;
    public static final int COMM_ERROR = 2412;
    public static final int ERR_COMM_NETCACL_SUCC = 2413;
    public static final int ERR_COMM_NETCACL_FAIL = 2414;
    public static final int ERR_IC_REMOVE_NET_SUCC = 2415;
    public static final int ERR_IC_REMOVE_NET_FAIL = 2416;
    public static final int ERR_2ND_NET_SUCC = 2417;
    public static final int ERR_2ND_NET_FAIL = 2418;
	private int type;
	private byte[] data;
	
	public CommEvent(int type, byte[] data)
	{
		// EventObject rejects a null source, so data must not be null. getEventData returns this
		// same array, not a copy.
		super(data);
		this.type = type;
		this.data = data;
	} 
	
	public int getEventType()
	{
		return type;
	}
	
	public byte[] getEventData()
	{
		return data;
	}
}
