/*
 * Opens a serial port through the gnu.io API and writes byte packets on short-lived threads.
 * Incoming bytes are split at newlines, and each line goes to one CommEventListener as an
 * ERROR_NONE event. The listener, both streams and the response timer are static, so every
 * instance shares them and each constructor call replaces them. A write that asks for a timeout
 * starts a Timer that reports ERROR_NONE_RESPONSE after timeout ms, unless SerialReader gets a
 * line first and cancels it.
 */
package com.garvelia.comm;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TooManyListenersException;

/**
 * 시리얼 통신 클래스.
 */
public class SerialComm {

	/**
	 * Caps both driver buffers and one line read by SerialReader. A longer run with no newline is
	 * split into events of 8192 bytes.
	 */
	private static final int SIZE_OF_READ_BUFFER = 8192;
	
	private SerialPort serialPort = null;
	private static CommEventListener commEventListener;
	private  String port;
	private  int baudrate;  
	private  int timeout;
	private static OutputStream outputStream;
	private static InputStream inputStream;
	private static Timer responseTimer;
	
	public SerialComm(CommEventListener commEventListener)
	{
		SerialComm.commEventListener = commEventListener;
		port = null;  
		baudrate = 0;  
		timeout = 0;
		outputStream = null;
		inputStream = null;
		responseTimer = null;
	} 
	
	/**
	 * Returns 0 on success or a negative code: -200 when the port is unknown or already owned,
	 * -201 when it is in use, -202 to -204 for listener, setting or stream failures (these close
	 * the port), -205 for anything else, and -206 when the device is not a serial port. timeout is
	 * both the open wait in ms and the later response timeout.
	 */
	public short openPort(String port, int baudrate, int timeout)
	{
		try 
		{
			this.port = port;  
			this.baudrate = baudrate;  
			this.timeout = timeout;
			CommPortIdentifier portIdentifier = CommPortIdentifier.getPortIdentifier(this.port);  
			
			if(portIdentifier.isCurrentlyOwned()) 
				return -200;
			
			CommPort commPort = portIdentifier.open(this.getClass().getName(), timeout);  
			if (commPort instanceof SerialPort)
			{
				serialPort = (SerialPort)commPort;
				serialPort.setSerialPortParams(this.baudrate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
				serialPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				serialPort.setOutputBufferSize(SIZE_OF_READ_BUFFER);
				serialPort.setInputBufferSize(SIZE_OF_READ_BUFFER);
				inputStream =  serialPort.getInputStream();
				outputStream = serialPort.getOutputStream();

				serialPort.addEventListener(new SerialReader(inputStream));
				serialPort.notifyOnDataAvailable(true);
				
				return 0;
			}
			return -206;
		}
		catch (NoSuchPortException e) {
			return -200;
		} catch (PortInUseException e) {
			return -201;
		}catch (TooManyListenersException e) {
			serialPort.close();
			return -202;
		} catch (UnsupportedCommOperationException e) {
			serialPort.close();
			return -203;
		} catch (IOException e) {
			serialPort.close();
			return -204;
		} catch (Exception e) {
			return -205;
		}
	}
	 
	public static class SerialReader implements SerialPortEventListener {
		
		private InputStream in;
	   
		public SerialReader(InputStream in) {
			this.in = in;
		}

		@Override
		public void serialEvent(SerialPortEvent serialEvent)
		{
			int data = 0;
			try {
				switch (serialEvent.getEventType()) 
				{
					case  SerialPortEvent.DATA_AVAILABLE:
						byte[] recvBuffer = new byte[SIZE_OF_READ_BUFFER];	
						int len = 0;  
						
						// 개행 문자까지 한 줄 단위로 읽음
						while (len < recvBuffer.length && (data = in.read()) > -1) 
						{
							// The newline ends the line and is not stored, and any bytes after it
							// stay in the stream. Example: "AB\nCD" gives one event holding "AB".
							if (data == '\n') 
								break;
							
							recvBuffer[len++] = (byte)data;
						}
						
						if(len > 0)
						{
							// A received line counts as the response, so the pending timeout is
							// cancelled before the listener runs.
							if(responseTimer != null)
								responseTimer.cancel();
							byte[] tempBuffer = new byte[len];  
							System.arraycopy(recvBuffer, 0, tempBuffer, 0, tempBuffer.length);
							if(tempBuffer != null)
								commEventListener.fireEvent(new CommEvent(CommEvent.ERROR_NONE, tempBuffer));  
						}
						break;							
				}
	        } 
			catch (IOException e) 
			{
				e.printStackTrace();
				commEventListener.fireEvent(new CommEvent(CommEvent.ERROR_READ, e.toString().getBytes()));  
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				commEventListener.fireEvent(new CommEvent(CommEvent.ERROR_READ, e.toString().getBytes()));  
			}
		}
	}  
	 
	public void closePort() 
	{
		try {  
	    	if (outputStream != null)
	    		outputStream.close();
	    	if (inputStream  != null)
	    		inputStream.close();

	    	if (serialPort != null) 
	    		serialPort.close();
	    } 
		catch (IOException e) 
		{
	    	commEventListener.fireEvent(new CommEvent(CommEvent.ERROR_CONNECTION, e.toString().getBytes()));
	    }
	}
	
	/**
	 * Each call starts a new thread, so write returns before any byte is sent, and failures come
	 * back only as ERROR_WRITE events.
	 */
	public void write(byte[] packet, boolean usingTimeout)
	{
		Write write = new Write(packet, usingTimeout);
		write.start();
	}
	
	private class Write extends Thread
	{
		private byte[] data;
		private boolean usingTimeout;
		
		public Write(byte[] data, boolean usingTimeout)
		{
			this.data = data;
			this.usingTimeout = usingTimeout;
		}
		
		public void run()
		{
			try {
				if(this.usingTimeout)
				{	
					if(responseTimer != null)
					{
						responseTimer.cancel();
					}
					
					// A cancelled Timer cannot schedule again, so each timed write makes a new
					// one. The countdown starts before the bytes are written.
					responseTimer = new Timer();
					responseTimer.schedule(new ResponseTimerTask(), timeout);  
				}
				
				// If openPort has not yet set the stream, the thread waits 300 ms once. A stream
				// that is still null then makes write throw, and that is reported as ERROR_WRITE.
				if(outputStream == null)
				{
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						commEventListener.fireEvent(new CommEvent(CommEvent.ERROR_WRITE, e.toString().getBytes()));
					}
				}
				
				outputStream.write(data);
			} 
			catch (Exception e) 
			{
				commEventListener.fireEvent(new CommEvent(CommEvent.ERROR_WRITE, e.toString().getBytes()));
			}
		}
	}
	
	/**
	 * Runs on the Timer thread after timeout ms and reports ERROR_NONE_RESPONSE, unless SerialReader
	 * hands on a line first, which cancels the timer.
	 */
	private class ResponseTimerTask extends TimerTask {
        public void run() 
        {  
        	commEventListener.fireEvent(new CommEvent(CommEvent.ERROR_NONE_RESPONSE, (this.getClass().getName() + ": none response or timeout").getBytes()));
        }
    }
}
