package com.garvelia.comm;

import java.util.EventListener;

/**
 * 시리얼 통신 응답 메시지를 CommEvent로 전달하기 위한 이벤트 리스너 인터페이스.
 */
public interface CommEventListener extends EventListener 
{
	/**
	 * Called from the serial event, write and timer threads.
	 */
	public void fireEvent(CommEvent commEvent);
}
