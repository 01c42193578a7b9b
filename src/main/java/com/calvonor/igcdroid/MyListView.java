package com.calvonor.igcdroid;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

public class MyListView extends ListView
{
	AltGraphPanel AGP = null;
	boolean IsAGPTouchEvent = false;
	
	/**
	 * The alt graph panel is looked up lazily, and may be absent. Returning true takes every
	 * gesture from the children, and onTouchEvent then routes it.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		if (AGP == null)
		{
			AGP = (AltGraphPanel) this.findViewById(R.id.alt_graph_panel);
		}
		// The flag is set here, at the start of a gesture. Once intercepted, later events of that
		// gesture skip this method and go straight to onTouchEvent, so the whole gesture follows
		// the same route.
		IsAGPTouchEvent = false;
		if (AGP != null)
		{
			// The panel's own bounds, in the same local space as the event below
			Rect r = new Rect(0, 0, AGP.getWidth(), AGP.getHeight());
			// The event is taken into the panel's space for the test and then back, so its
			// coordinates are unchanged when the list handles it.
			transformMotionEventToGlobal(this, event);
			transformMotionEventToLocal(AGP, event);
			IsAGPTouchEvent = r.contains((int)event.getX(), (int)event.getY());
			transformMotionEventToGlobal(AGP, event);
			transformMotionEventToLocal(this, event);
		}
		// The framework then passes this down event, and the rest of the gesture, to onTouchEvent.
		return true;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		if (IsAGPTouchEvent)
		{
			// The event is moved into the panel's coordinates for dispatch and restored
			// afterwards, since the list still owns it.
			transformMotionEventToGlobal(this, event);
			transformMotionEventToLocal(AGP, event);
			boolean ret = AGP.dispatchTouchEvent(event);
			transformMotionEventToGlobal(AGP, event);
			transformMotionEventToLocal(this, event);
			return ret;
		}
		else
		{
			return super.onTouchEvent(event);
		}
	}
	
	/**
	 *  transforms globalMotionEvent to the local coordinates 
	 */
	private static void transformMotionEventToLocal(View view, MotionEvent event)
	{
		// if the view's parent is another View, transform the event to the parent's coordinates
		ViewParent p = view.getParent();
		if (p instanceof View)
		{
			View vp = (View) p;               
			// The ancestors are converted first, so each level's scroll, position and matrix are
			// applied from the root down.
			transformMotionEventToLocal(vp, event);
		    event.offsetLocation(vp.getScrollX(), vp.getScrollY());
		}
		// offset the event to match the target's coordinates
		event.offsetLocation(-view.getLeft(), -view.getTop());
		// transform the event by the view's matrix
		Matrix localMatrix = view.getMatrix();
		if (localMatrix != null) 
			event.transform(localMatrix);        
	}

	/**
	 *  transforms localMotionEvent to the global coordinates 
	 */
	private static void transformMotionEventToGlobal(View view, MotionEvent event)
	{
		// transform the event by the view's matrix
		Matrix localMatrix = view.getMatrix();
		if (localMatrix != null) 
			event.transform(localMatrix);        

		// offset the event by the view's position in its parent
		event.offsetLocation(view.getLeft(), view.getTop());

		// if the view's parent is another View, transform the event to the parent's coordinates
		ViewParent p = view.getParent();
		if (p instanceof View)
		{
			View vp = (View) p;               
		    event.offsetLocation(-vp.getScrollX(), -vp.getScrollY());
			transformMotionEventToGlobal(vp, event);
		}
	}

	public MyListView()
	{
	    this(null, null);
	}

	public MyListView(Context context)
	{
	    this(context, null);
	}
	
	public MyListView(Context context, AttributeSet attrs)
	{
	    super(context, attrs);
	}
	
	public MyListView(Context context, AttributeSet attrs, int defStyle)
	{
	    super(context, attrs, defStyle);
	}
}
