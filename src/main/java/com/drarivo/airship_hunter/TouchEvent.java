/*
 * Turns each touch on the view it is set on into UnityActivity.OnTouch calls, one per pointer
 * concerned, with the masked action, the pointer index and the coordinates cut to whole pixels.
 */
package com.drarivo.airship_hunter;

import android.view.MotionEvent;
import android.view.View;

public class TouchEvent implements View.OnTouchListener {
	private UnityActivity mainActivity = null;

	public TouchEvent(UnityActivity activity)
	{
		mainActivity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		int iType = event.getActionMasked();
		int iFirst = event.getActionIndex();
		int iLast = iFirst;

		if (iType == MotionEvent.ACTION_MOVE)	// a move concerns every pointer
		{
			iFirst = 0;
			iLast = event.getPointerCount() - 1;
		}

		for (int i = iFirst; i <= iLast; i++)
		{
			mainActivity.OnTouch(iType, i, (int)event.getX(i), (int)event.getY(i));
		}

		// Returning true consumes every event, so the view's own touch handling never runs.
		return true;
	}
}
