/*
 * Hosts the altitude graph drawn by an Artist and turns touch gestures into changes of the
 * Artist's view matrix. Prepare hands over the trace and makes the surface transparent and on top.
 * onSizeChanged passes the new size to Artist.Resize, which refits the graph. Scroll and pinch
 * change A.M in place and push it back through ApplyMatrix, a long press restores the default fit,
 * and a tap places an altitude marker.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class AltGraphPanel extends SurfaceView implements SurfaceHolder.Callback
{
	Artist A;
	GestureDetector gestureDetector;
	ScaleGestureDetector mScaleDetector;		
	Handler mUpdateHandle;
	
	public AltGraphPanel(Context context) 
	{
		super(context);
		getHolder().addCallback(this);
		Init(context);
	}

	public AltGraphPanel(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		getHolder().addCallback(this);
		Init(context);
	}
	
	void Init(Context context)
	{
		A = new Artist(context);
		A.Owner = this;

 		// The filter scales with screen density; a 400 dpi screen gives 400/25 = 16.
 		PolyLine.GRAPH_FILTER = context.getResources().getConfiguration().densityDpi/25;
	}
	
	void Prepare(PolyLine trace)
	{
		// Putting the surface on top with a transparent pixel format lets the graph show over the
		// views behind it.
		setZOrderOnTop(true);

		getHolder().setFormat(PixelFormat.TRANSPARENT);

		A.SetTrace(trace);
	}
	
    public void onSizeChanged(int w, int h, int oldw, int oldh) 
    {
    	super.onSizeChanged(w, h, oldw, oldh);
    	A.Resize(w, h);
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceCreated(SurfaceHolder holder) 	
	{
		A.Owner = this;
		// A SurfaceView skips onDraw by default; clearing this flag is what makes invalidate()
		// reach the Artist's onDraw.
		setWillNotDraw(false); 
		
		// The detectors are created only here, so touch handling depends on the surface having
		// been created first.
		gestureDetector = new GestureDetector(getContext(), new MyGestureListener());
		mScaleDetector = new ScaleGestureDetector(getContext(), new MyScaleGestureListener());
	}

	public void surfaceDestroyed(SurfaceHolder arg0) 
	{
		
	}

   	@Override
    public void onDraw(Canvas canvas) 
   	{
        A.onDraw(canvas); 
    }

	@Override
   	public boolean onTouchEvent(MotionEvent e)
   	{
	    gestureDetector.onTouchEvent(e); 		// for tap and scroll
        mScaleDetector.onTouchEvent(e); 
	    
	    // Returning true for every event keeps the rest of each gesture coming to this view.
	    return true;
   	}
		
	public class MyGestureListener extends GestureDetector.SimpleOnGestureListener 
	{
	    @Override
	    public boolean onDown(MotionEvent e) 
	    {
	        // Returning true from onDown is needed for GestureDetector to go on to report scrolls
	        // and taps.
	        return true;
	    }

	    @Override
	    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
	    {
			Matrix M = A.M;
			// The distances are the finger's movement reversed, so negating them makes the graph
			// follow the finger in screen space.
			M.postTranslate(-distanceX, -distanceY); 
			A.ApplyMatrix(M);
			invalidate();
	        return true;
	    }

	    @Override
	    public void onLongPress(MotionEvent e) 
	    {
	    	LOG.i("onLongPress");
	    	A.setDefaultMatrix();
	    }
	    
	    @Override
	    public boolean onSingleTapUp(MotionEvent e) 
	    {
	    	LOG.i("onSingleTap");

	    	float[] tap = new float[2];
	    	tap[0]	= e.getX();
	    	tap[1]	= e.getY();
	    	
	    	// The inverse matrix turns the screen tap back into trace coordinates so the Artist
	    	// can find the closest trace point.
	    	A.MInvert.mapPoints(tap);
	    	A.SetAltMarker(tap);
			invalidate();
	    	return true;
	    }
    }
	
	public class MyScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		double mLastSpan;
		
		@Override
        public boolean onScaleBegin(ScaleGestureDetector detector) 
		{
			mLastSpan = detector.getCurrentSpan();
			return true;
		}
       
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
        	// Scale the current matrix
        	float scale = (float)(detector.getCurrentSpan()/mLastSpan);
        	Matrix M = A.M;
			M.postScale(scale, scale, detector.getFocusX(), detector.getFocusY());
			A.ApplyMatrix(M);
			
			// Storing the new span makes each onScale call apply only the change since the
			// previous one.
			mLastSpan = detector.getCurrentSpan();
            
            return true;
        }
    }
}
