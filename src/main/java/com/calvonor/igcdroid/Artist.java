/*
 * Draws an altitude trace inside a nine-patch frame, with a rotated caption, grid lines, the trace
 * and optional markers. M maps trace coordinates to view pixels and MInvert maps them back;
 * ApplyMatrix keeps both in step and redraws at once. After 1 second with no further change, a
 * delayed runnable calls the trace's ApplyMatrix again with false. SetTrace and Resize must both
 * have run before onDraw, since they set Trace, ClipRect and the default matrix.
 */
package com.calvonor.igcdroid;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.core.content.ContextCompat;

public class Artist 
{
	Paint paint = new Paint();
	Matrix M = new Matrix();
	Matrix MInvert = new Matrix();
	/**
	 * Scratch arrays reused for point mapping so drawing does not allocate for every point.
	 */
	float[] TempIn = new float[2];
	float[] TempOut = new float[2];

	SurfaceView Owner;
	PolyLine Trace = null;
	/**
	 * Markers hold points in trace coordinates, and null means that marker is not drawn.
	 */
	float[] m_AltMarker = null;
	float[] m_ReleaseMarker = null;
	String m_ReleaseMarkerText;
	String m_AltMarkerText;

	RectF GraphRect;
	Rect ClipRect;
	int BackgroundColour;
	
	NinePatchDrawable GraphFrame;
	NinePatchDrawable InfoFrame;

	/**
	 * Bound to the main looper, so MyRunnable runs on the UI thread where invalidate() is allowed.
	 */
	Handler m_Handler = new Handler(Looper.getMainLooper());
	
    Runnable MyRunnable = new Runnable() 
	{
		public void run()
		{
			Trace.ApplyMatrix(M, false);
			Owner.invalidate();
		}
	};
	
	Artist(Context c)
	{
		LoadResources(c);
	}
	
	public void LoadResources(Context c)
	{
		Resources r = c.getResources();
		
		Bitmap src = BitmapFactory.decodeResource(r, R.drawable.graph_frame);
	    // The nine-patch chunk comes from the decoded bitmap, so these resources must be
	    // nine-patch images.
	    GraphFrame = new NinePatchDrawable(r, src, src.getNinePatchChunk(), new Rect(), null);

	    src = BitmapFactory.decodeResource(r, R.drawable.info_frame);
	    InfoFrame = new NinePatchDrawable(r, src, src.getNinePatchChunk(), new Rect(), null);

	    BackgroundColour = ContextCompat.getColor(c, R.color.Background);
	}
	
	void SetTrace(PolyLine t)
	{
		Trace = t;
		float[] tl = new float[2];
		float[] br = new float[2];
		t.BoundingBox(tl, br);
		GraphRect = new RectF(tl[0], tl[1], br[0], br[1]);
		
		// Until the owner view has a size this returns without changing the matrix; Resize fits
		// the graph again later.
		setDefaultMatrix();
	}
	
	void SetAltMarker(float[] pt)
	{
		m_AltMarker = Trace.ClosestPt(pt);
		
		// ClosestPt can return null; the label is then left as it was and the marker is not drawn.
		if (m_AltMarker != null)
			m_AltMarkerText = Format.ToAltitude((int)m_AltMarker[1]);
	}
	
	void SetReleaseMarker(float[] pt)
	{
		m_ReleaseMarker = Trace.ClosestPt(pt);
		
		if (m_ReleaseMarker != null)
			m_ReleaseMarkerText = Format.ToAltitude((int)pt[1]);
	}
	
    public void ApplyMatrix(Matrix matrix)
    {
    	// M now is the passed Matrix object, so scroll and pinch code changing A.M are changing
    	// this same object.
    	M = matrix;
    	matrix.invert(MInvert);
		Trace.ApplyMatrix(M, true);
		Owner.invalidate();
		m_Handler.removeCallbacks(MyRunnable);
		// Removing the pending runnable before posting again means a continuous gesture keeps
		// pushing the rebuild back until 1000 ms after the last change.
		m_Handler.postDelayed(MyRunnable, 1000);
    }
    
    public void DrawFrame(Canvas canvas, Paint p)
    {
    	GraphFrame.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    	GraphFrame.draw(canvas);
    	
    	p.setStyle(Paint.Style.FILL);
    	p.setColor(BackgroundColour);
    	int x = EdgeSize();
    	int y = x;
    	Rect r = new Rect(x, y, x + CaptionWidth(), canvas.getHeight() - y);
		canvas.drawRect(r, p);

		Rect Bounds = new Rect();
		String c = "Altitude";
		p.getTextBounds(c, 0, c.length(), Bounds);
		// Half of the text's ascent is used as an offset to centre the rotated caption vertically
		// in the caption strip.
		int baseline = Math.abs(Bounds.top);
    	canvas.save();
    	canvas.translate(r.centerX(), r.centerY());
    	p.setTextAlign(Align.CENTER);
		int TextSize = (int)Utils.Pixels(Owner.getContext(), 15);
		p.setTextSize(TextSize);
    	p.setTypeface(Typeface.DEFAULT);
    	p.setColor(Color.BLACK);
    	// Rotating by -90 around the strip's centre makes the caption read from bottom to top.
    	canvas.rotate(-90);
    	canvas.drawText(c, 0, baseline/2, p);
    	canvas.restore();
    }
     
    public void DrawGraphBackground(Canvas canvas)
    {
    	double d = 200.0;
    	// Grid spacing is given in trace units: 200, or Format.ToMetres(1000.0) when feet are in
    	// use.
    	if (Format.UsingFeet)
    		d = Format.ToMetres(1000.0);
    	
    	int used;

    	// The counter starts at the wrap value, so the first line, at altitude 0, is thick and
    	// then every fifth line after it.
    	used = 5;
    	TempIn[0] = 0;
    	TempIn[1] = 0;
    	
		paint.setTextAlign(Align.LEFT);
		paint.setColor(Color.LTGRAY);

    	while (true)
    	{
    		used++;
    		if (used >= 5)
    		{
        		paint.setStrokeWidth(3);
    			used = 0;
    		}
    		else
    		{
        		paint.setStrokeWidth(0);
    		}
    	
	    	M.mapPoints(TempOut, TempIn);
	    	// Altitudes are drawn upward because the y axis is flipped, so the loop ends once a
	    	// line maps above the clip area.
	    	if (TempOut[1] < ClipRect.top)
	    		break;

	    	if (ClipRect.contains(ClipRect.centerX(), (int)TempOut[1]))
	    		canvas.drawText(Format.ToAltitude(TempIn[1]), ClipRect.left, TempOut[1], paint);
	    	
	    	canvas.drawLine(0, TempOut[1], ClipRect.right, TempOut[1], paint);
	    	
	    	TempIn[1] += d;
    	}
		
    	// Vertical lines follow the same scheme with a period of 2, so every other line is thick,
    	// starting at x = 0.
    	used = 2;
    	TempIn[0] = 0;
    	TempIn[1] = 0;
    	
		paint.setColor(Color.LTGRAY);

    	while (true)
    	{
    		used++;
    		if (used >= 2)
    		{
        		paint.setStrokeWidth(3);
    			used = 0;
    		}
    		else
    		{
        		paint.setStrokeWidth(0);
    		}
    		
	    	M.mapPoints(TempOut, TempIn);
	    	if (TempOut[0] > ClipRect.right)
	    		break;
	    
	    	canvas.drawLine(TempOut[0], ClipRect.top, TempOut[0], ClipRect.bottom, paint);
	    	
	    	// Vertical lines are 1800 trace units apart along x.
	    	TempIn[0] += 1800;
    	}
    }
    
    void DrawMarker(Canvas canvas, Paint p, float[] pt, String sMarker)
    {
		p.setColor(Color.BLACK);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		int TextSize = (int)Utils.Pixels(Owner.getContext(), 15);
		p.setTextSize(TextSize);
    	p.setTextAlign(Align.CENTER);

		M.mapPoints(TempOut, pt);

		String c = sMarker;
		Rect bounds = new Rect();
		p.getTextBounds(c, 0, c.length(), bounds);
		int baseline = Math.abs(bounds.top);
		// The label box is the text size plus the info frame's minimum size, so the nine-patch
		// padding fits around the text.
		Rect r = new Rect(0, 0, bounds.width() + InfoFrame.getMinimumWidth(), bounds.height() + InfoFrame.getMinimumHeight());
    	
		int padding = (int)Utils.Pixels(Owner.getContext(), 5);
		int x = (int)TempOut[0] + padding;
		// The box starts 'padding' to the right of the point, and its bottom edge sits at the
		// point's height.
		int y = -r.height() + (int)TempOut[1];
		r.offset(x, y); 
    	
    	InfoFrame.setBounds(r);
    	InfoFrame.draw(canvas);

    	int bline = baseline/2;
    	canvas.drawText(c, r.centerX(), r.centerY() + bline, p);
 		
 		p.setColor(Color.RED);
 		p.setStrokeWidth(3);
 		// These four lines draw a red square of side 2*padding centred on the marker point.
 		canvas.drawLine(TempOut[0] - padding, TempOut[1] - padding, TempOut[0] - padding, TempOut[1] + padding, p);
 		canvas.drawLine(TempOut[0] - padding, TempOut[1] + padding, TempOut[0] + padding, TempOut[1] + padding, p);
 		canvas.drawLine(TempOut[0] + padding, TempOut[1] + padding, TempOut[0] + padding, TempOut[1] - padding, p);
 		canvas.drawLine(TempOut[0] + padding, TempOut[1] - padding, TempOut[0] - padding, TempOut[1] - padding, p);
    }
    
   	public void onDraw(Canvas canvas) 
   	{
   		// The frame is drawn before clipping; everything after save() is clipped to the graph area
   		// and restored at the end.
   		DrawFrame(canvas, paint);
   		
    	canvas.save();
    	canvas.clipRect(ClipRect);
   		
        DrawGraphBackground(canvas);
        
    	// Draw the flight
		paint.setStrokeWidth(2);
		// The release marker's screen x is passed to Trace.Draw as a cursor, with 0 when there is
		// no release marker.
		float cursor = 0;
		if (m_ReleaseMarker != null)
		{
			M.mapPoints(TempOut, m_ReleaseMarker);
			cursor = TempOut[0];
		}
        Trace.Draw(canvas, paint, cursor);

		if (m_AltMarker != null)
		{
			DrawMarker(canvas, paint, m_AltMarker, m_AltMarkerText);
		}

		if (m_ReleaseMarker != null)
		{
			DrawMarker(canvas, paint, m_ReleaseMarker, m_ReleaseMarkerText);
		}
		
    	canvas.restore();
   	}

   	public void setDefaultMatrix()
    {
    	int width = Owner.getWidth();
    	int height = Owner.getHeight();
    	
    	// The view has no size before layout, and the scales below would be meaningless then.
    	if ((height == 0) || (width == 0))
    		return;
    	
    	// Set up the graph matrix
    	float[] mn = new float[2];
    	float[] mx = new float[2];
    	Trace.BoundingBox(mn, mx);

    	// A flat range is widened by one unit so the scale division below never divides by zero.
    	if (mn[0] == mx[0])
    		mx[0] = mx[0]+1;

    	if (mn[1] == mx[1])
    		mx[1] = mx[1]+1;

    	// Set up the scale matrix
    	float edge = EdgeSize();
    	float xscale = (width-4*edge-CaptionWidth()-5) / (mx[0] - mn[0]);
    	float yscale = (height-2*edge) / (mx[1] - mn[1]);
    	// Capping yscale at 1 keeps the graph from being stretched beyond one pixel per unit of
    	// altitude.
    	if (yscale > 1)
    		yscale = 1;
    	
    	Matrix M = new Matrix();
    	// The chain moves the minimum to the origin, scales, adds the frame edge, flips y so
    	// altitude grows upward, moves down by the height, then shifts right past the caption and
    	// a 5-pixel gap.
    	M.setTranslate(-mn[0], -mn[1]);
    	M.postScale(xscale, yscale);
    	M.postTranslate(edge, edge);
    	M.postScale(1, -1);
    	M.postTranslate(0, height);
    	M.postTranslate(edge + CaptionWidth() + 5, 0);

    	// Height hasn't been stretched to fill the available space?
    	// Center it vertically in the frame
    	float f = (mx[1] - mn[1]) * yscale;
    	f = height - 2 * edge - f;
    	f = f / 2;
    	M.postTranslate(0, -f);
    			
    	ApplyMatrix(M);
    }
 	
   	int EdgeSize()
   	{
       	// Half the frame's minimum width is taken as the width of its border.
       	return GraphFrame.getMinimumWidth() / 2;
   	}
   	
   	int CaptionWidth()
   	{
   		// The caption strip width is Utils.Pixels of 20 for the owner's context.
   		int TextSize = (int)Utils.Pixels(Owner.getContext(), 20);
    	return TextSize;
   	}
   	
   	void Resize(int w, int h)
   	{
    	int e = EdgeSize();
    	
    	// Clip to the area inside the frame, right of the caption
    	ClipRect = new Rect(e+5+CaptionWidth(), e, w-e, h-e);
    	
    	// This needs Trace to be set whenever the owner already has a non-zero size.
    	setDefaultMatrix();
    }
}
