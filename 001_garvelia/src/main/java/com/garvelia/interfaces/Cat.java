/*
 * Drives a terminal over SerialComm. Outgoing data can be framed as STX, a 4-byte length, the
 * data, ETX and LRC, and incoming lines are gathered in a ByteBuffer and decoded into CommEvents
 * for the caller's listener. A reply of 8, 16, 24 or 32 bytes is split into 8-byte frames, and
 * each frame is checked for ETX and LRC and mapped by its command byte to a 2400-series event. Any
 * other reply that starts with STX is treated as a length-prefixed message and held until its
 * length field says it is complete. openPort must return 0 before requestEncPcPosWrite sends
 * anything.
 */
package com.garvelia.interfaces;

import com.garvelia.comm.CommEvent;
import com.garvelia.comm.CommEventListener;
import com.garvelia.comm.SerialComm;
import com.garvelia.util.Util;

import java.nio.ByteBuffer;

/**
 * CAT 인터페이스 클래스.
 */
public class Cat {

	private static final byte RES_ACK = 0x06;
	private static final byte RES_NAK = 0x15;
	private static final byte RES_DLE = 0x10;
	private static final byte RES_COMM_START = 0x31;
	private static final byte RES_TRAN_RECV = 0x32;
	private static final byte RES_IC_CARD_REMOVE = 0x34;
	private static final byte RES_IC_CARD_BLOCK = 0x35;
	private static final byte RES_FALL_BACK = 0x36;
	private static final byte RES_FIRST_REJECT = 0x37;
	private static final byte RES_SIGN_START = 0x39;
	private static final byte RES_SIGN_END = 0x3A;
	private static final byte RES_REALTIME_COORD = (byte)0xB1;
	private static final byte RES_COMM_ERROR = 0x58;
	private static final byte RES_ERR_COMM_NETCACL_SUCC = 0x59;
	private static final byte RES_ERR_COMM_NETCACL_FAIL = 0x79;
	private static final byte RES_ERR_IC_REMOVE_NET_SUCC = 0x49;
	private static final byte RES_ERR_IC_REMOVE_NET_FAIL = 0x69;
	private static final byte RES_ERR_2ND_NET_SUCC = 0x5A;
	private static final byte RES_ERR_2ND_NET_FAIL = 0x7A;
	
    private SerialComm serialComm;
	/**
	 * Holds reply bytes between SerialReader events, so a message split over several lines can be
	 * joined again.
	 */
	private ByteBuffer byteBuffer;
	private boolean signStartFlag = false;
	/**
	 * True only after openPort has returned 0 and until closePort runs. requestEncPcPosWrite
	 * checks this flag instead of asking SerialComm.
	 */
	private boolean portOpenFlag = false;
	
    private CommEventListener commEventListener;
    
    public Cat(CommEventListener listener) {
    	serialComm = new SerialComm(new CommEventListener() {
			@Override
			public void fireEvent(CommEvent commEvent)
			{
				int type = commEvent.getEventType();  
				byte[] data = commEvent.getEventData();
				
				switch(type)
        		{
	        		case CommEvent.ERROR_NONE:
	        			
	        			if (byteBuffer == null) 
	        				byteBuffer = ByteBuffer.allocateDirect(Util.SIZE_OF_BYTEBUFFER);

	        			// If the new line does not fit, everything already buffered is dropped and
	        			// the line starts the buffer afresh.
	        			if (byteBuffer.remaining() < data.length)
	        				byteBuffer.clear();

	        			byteBuffer.put(data);
	        			byte[] received = Util.getBytes(byteBuffer);
	        			// STX marks a frame start, matching the byte recreatePacketByFormat puts
	        			// first. Other data is dropped, so the next frame starts the buffer.
	        			if (received[0] == Util.STX) 
	        			{
	        				// Takes the variable-length path unless the reply is 8, 16, 24 or 32
	        				// bytes long and its second byte is not RES_REALTIME_COORD. A
	        				// real-time reply always goes this way.
	        				if (received.length < 8 || received.length > 32 || received.length % 8 != 0 || received[1] == RES_REALTIME_COORD) 
	        				{
	        					// Any reply of 8 bytes or fewer on this path is discarded.
	        					if (signStartFlag || received.length <= 8) 
	                            {
	                            	byteBuffer.clear();
	                            }
	                            else if ((received.length > 8) && (received[1] != RES_REALTIME_COORD)) 
	                            {
	                                // 거래 결과 전문: 길이 필드(4바이트)로 수신 완료 여부 확인
	                                byte[] bLength = Util.subBytes(received, 1, 4);
	                                // The field is read as decimal ASCII digits. A non-digit field
	                                // throws NumberFormatException, which SerialReader's catch
	                                // turns into an ERROR_READ event that this listener forwards.
	                                int length = Integer.parseInt(new String(bLength, 0, bLength.length));
	                                // The total length minus STX, the field and one more byte must
	                                // equal the field. Example: 20 bytes arrive with field "0014".
	                                // Since 14 == 20 - 6, bytes 1 to 17 (the field and body,
	                                // without the last two bytes) are fired as CAT_TRADE_RESULT.
	                                if (length == received.length - 1 - 4 - 1) 
	                                {
	                                    byte[] returnBuffer = Util.subBytes(received, 1, received.length - 3);
	                                    commEventListener.fireEvent(new CommEvent(CommEvent.CAT_TRADE_RESULT, returnBuffer));
	                                    byteBuffer.clear();
	                                } 
	                                else 
	                                {
	                                    // An incomplete message is put back so the next line is
	                                    // appended to it.
	                                    byteBuffer.clear();
	                                    byteBuffer.put(received);
	                                }
	                            } 
	                            else 
	                            {
	                            	// Reached only by real-time replies longer than 8 bytes that
	                            	// arrive outside a signature, and these are dropped.
	                            	byteBuffer.clear();
	                            }
	        				} 
	        				else 
	        				{
	        					// 8바이트 단위 응답 프레임 처리
	        					int inRepeat = received.length / 8;
	                            // Each 8-byte frame needs ETX at index 6, the LRC at index 7 and
	                            // the command at index 5. The STX of frames after the first is not
	                            // checked.
	                            for (int i = 0; i < inRepeat; i++)
	                            {
		            				byte[] frame = Util.subBytes(received, 8 * i, 8);
		            				
		            				if (frame[(frame.length - 2)] == Util.ETX) 
		            				{
		            					// The LRC covers indices 1 to 6, from after STX up to and
		            					// including ETX. This matches recreatePacketByFormat,
		            					// which computes it before STX is prepended.
		            					byte[] LRCData = Util.subBytes(frame, 1, frame.length - 2);
		            					byte lrc = Util.getLRC(LRCData);
		            					
		            					if (frame[(frame.length - 1)] == lrc) 
		            					{
		            						byte cmd = frame[5];
		            						// frame.length - 7 is 1, so subData is just the
		            						// command byte itself.
		            						byte[] subData = Util.subBytes(frame, 5, frame.length - 7);
		            						
		            						// A frame that fails the ETX or LRC check, or whose
		            						// command is not listed here, raises no event.
		            						switch (cmd)
		            						{
	                                            case RES_ACK:
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.ACK, subData));
		            							break;
		            							
	                                            case RES_NAK: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.NAK, subData));
	                                            break;
	                                            
	                                            case RES_DLE: 
	                                            	commEventListener.fireEvent(new CommEvent(CommEvent.DLE, subData));
												break;

	                                            case RES_COMM_START: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.COMM_START, subData));
												break;

	                                            case RES_TRAN_RECV: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.TRAN_RECV, subData));
												break;

	                                            case RES_IC_CARD_REMOVE: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.IC_CARD_REMOVE, subData));
												break;

	                                            case RES_IC_CARD_BLOCK: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.IC_CARD_BLOCK, subData));
												break;

	                                            case RES_FALL_BACK: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.FALL_BACK, subData));
												break;

	                                            case RES_FIRST_REJECT: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.FIRST_REJECT, subData));
												break;
												
	                                            case RES_SIGN_START: 
	                                                // While this flag is set, variable-length data is
	                                                // discarded until SIGN_END.
	                                                signStartFlag = true;
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.CAT_SIGN_START, subData));
												break;

	                                            case RES_SIGN_END: 
	                                                signStartFlag = false;
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.CAT_SIGN_END, subData));
												break;

	                                            case RES_COMM_ERROR: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.COMM_ERROR, subData));
	                                            break;
	                                            
	                                            case RES_ERR_COMM_NETCACL_SUCC: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.ERR_COMM_NETCACL_SUCC, subData));
								    		    break; 
								    		    
	                                            case RES_ERR_COMM_NETCACL_FAIL: 
	                                            	commEventListener.fireEvent(new CommEvent(CommEvent.ERR_COMM_NETCACL_FAIL, subData));
												break; 
												
	                                            case RES_ERR_IC_REMOVE_NET_SUCC: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.ERR_IC_REMOVE_NET_SUCC, subData));
								    		    break;
								    		    
	                                            case RES_ERR_IC_REMOVE_NET_FAIL: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.ERR_IC_REMOVE_NET_FAIL, subData));
												break;
												
	                                            case RES_ERR_2ND_NET_SUCC: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.ERR_2ND_NET_SUCC, subData));
								    		    break;
								    		    
	                                            case RES_ERR_2ND_NET_FAIL: 
	                                                commEventListener.fireEvent(new CommEvent(CommEvent.ERR_2ND_NET_FAIL, subData));
												break;
		            						}
		            					}
									}
								}
	                            // The buffer is emptied after the loop whatever the frames held,
	                            // so a fixed-size reply is never carried over.
	                            byteBuffer.clear();
	        				}
	        			} 
	        			else 
	                    {
	        				byteBuffer.clear();
	        			}
	        			break;
	        			
                    // Only these error types are passed on, unchanged. Any other type is ignored.
                    case CommEvent.ERROR_UNKNOWN: 
                    case CommEvent.ERROR_CONNECTION: 
                    case CommEvent.ERROR_DISCONNECTION: 
                    case CommEvent.ERROR_WRITE: 
                    case CommEvent.ERROR_READ: 
                    case CommEvent.ERROR_NONE_RESPONSE: 
                    	commEventListener.fireEvent(new CommEvent(type, data));
                    	break;
        		}
			}
    	});
    	
    	// Left null so the buffer is allocated when the first line is received.
    	byteBuffer = null;
    	commEventListener = listener;
    }
    
    /**
     * Builds STX, a 4-byte length, the data, ETX and the LRC. The order matters: the length is
     * taken after ETX is appended, and the LRC is taken before STX is prepended. Example: 3 data
     * bytes become 4 with ETX, the length field encodes 4, the LRC covers those 8 bytes, and STX
     * makes 10, which passes the receive check 4 == 10 - 6.
     */
    private byte[] recreatePacketByFormat(byte[] packet)
    {
    	packet = Util.insertBytes(packet, packet.length, Util.ETX);
    	packet = Util.insertBytes(packet, 0, Util.convertToType9(packet.length, 4));
    	packet = Util.insertBytes(packet, packet.length, Util.getLRC(packet));
    	packet = Util.insertBytes(packet, 0, Util.STX);

    	return packet;
    }
	
    public short openPort(String port, int baudrate, int timeout)
	{
    	short snRtn = serialComm.openPort(port, baudrate, timeout);
    	if(snRtn == 0)
    		portOpenFlag = true;
    	
	    return snRtn;
	}
    
    public void closePort()
    {
        serialComm.closePort();
        // The flag drops even if closing failed. That failure is reported only as an
        // ERROR_CONNECTION event.
        portOpenFlag = false;
    }
    
    /**
     * With lrcFlag false the bytes go out unframed. No response timer is used, and 0 only means a
     * write thread was started. -200 is returned while the port is not open.
     */
    public short requestEncPcPosWrite(byte[] writeData, boolean lrcFlag)
    {
    	byte[] packet = writeData;
    	
		if(lrcFlag)
			packet = recreatePacketByFormat(packet);

		if(portOpenFlag)
		{
			serialComm.write(packet, false);
			return 0;
		}
		else
			return -200;
    }
}
