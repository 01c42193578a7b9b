package com.calvonor.igcdroid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Switch;

/**
 * The main screen's slide switch. Sliding() is true while a finger is on it, so the list is not
 * rebound under the finger.
 */
public class MySwitch extends Switch
{
	private boolean m_Sliding = false;

	public MySwitch( Context context, AttributeSet attrs )
	{
		super( context, attrs );
	}

	public boolean Sliding()
	{
		return m_Sliding;
	}

	@Override
	public boolean onTouchEvent( MotionEvent ev )
	{
		int action = ev.getActionMasked();
		m_Sliding = (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE);
		return super.onTouchEvent( ev );
	}
}
