/*
 * Dispatches queued messages by their what code: 0 shows the activity's exit dialog through
 * finishMessage, 1 shows a plain alert, and any other code is ignored. In both handled cases obj
 * must be a String.
 */
package com.drarivo.airship_hunter;

import android.os.Handler;
import android.os.Message;

public class Unity3DHandler extends Handler {
	private UnityActivity m_pMainActivity = null;

	public Unity3DHandler(UnityActivity pMainActivity)
	{
		m_pMainActivity = pMainActivity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch ( msg.what )
		{
		case 0:
        	m_pMainActivity.finishMessage( (String)msg.obj );
			break;

		case 1:
			m_pMainActivity.alert((String)msg.obj );
			break;
		}
	}
}
