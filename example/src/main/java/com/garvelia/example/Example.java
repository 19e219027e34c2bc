package com.garvelia.example;

import com.garvelia.comm.CommEvent;
import com.garvelia.comm.CommEventListener;
import com.garvelia.interfaces.Approval;
import com.garvelia.interfaces.Cat;
import com.garvelia.util.Util;

/**
 * Uses the library once each way: a credit approval at the VAN, a PIN encryption, and one request to the CAT.
 * Usage: Example van-host van-port cat-port
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Approval approval = new Approval();
		byte[] request = "0CA0000001000 9410123456789012=2812 00".getBytes();
		byte[] response = new byte[2048];

		int nRet = approval.request(args[0], Integer.parseInt(args[1]), 1, request, response, 5000);
		System.out.println("Approval.request: " + nRet);
		if (nRet > 0)
			System.out.println("response: " + new String(response, 0, nRet));

		System.out.println("encryptPIN: " + approval.encryptPIN("9410123456789012", "1234"));

		Cat cat = new Cat(new CommEventListener() {
			@Override
			public void fireEvent(CommEvent commEvent) {
				System.out.println("CAT event " + commEvent.getEventType() + ": " + Util.bytesToHexString(commEvent.getEventData()));
			}
		});

		System.out.println("Cat.openPort: " + cat.openPort(args[2], 9600, 3000));
		System.out.println("Cat.requestEncPcPosWrite: " + cat.requestEncPcPosWrite("0100TRADE1".getBytes(), true));
		Thread.sleep(2000);
		cat.closePort();
	}
}
