/*
 * Holds a track of 2-D points, maps them through a Matrix into a thinned screen-space array, and
 * draws that array as connected lines. ApplyMatrix must run before Draw, because Draw reads only
 * the m_Floats it produces. BoundingBox and ClosestPt work on the unmapped points in m_Pts.
 */
package com.calvonor.igcdroid;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;

class PolyLine {
    float Last[] = new float[2];
    float This[] = new float[2];
    /**
     * Mapped x,y pairs from ApplyMatrix. m_FloatMax counts the floats in use, two per kept point.
     */
    float m_Floats[] = null;
    float TempOut[] = new float[2];
    int m_FloatMax = 0;

    /**
     * Minimum Manhattan distance, in mapped units, between consecutive kept points.
     */
    static int GRAPH_FILTER = 10;

    PolyLine( int capacity) {
        m_Pts = new ArrayList<>(capacity);
    }

    public ArrayList<float[]> m_Pts;

    /**
     * With filter on and more than 200 points, it samples every size/200-th point; 1000 points
     * gives every 5th, and 399 gives every point through integer division. Points mapping to a
     * negative x are dropped. A point within GRAPH_FILTER of the last kept one is skipped, except
     * for the first point kept.
     */
    void ApplyMatrix(Matrix m, boolean filter)
    {
        m_Floats = new float[m_Pts.size() * 2];
        m_FloatMax = 0;

        int modulo = 1;
        int LastX = 0;
        int LastY = 0;

        int divisor = 200;

        if (filter && m_Pts.size() > divisor) {
            modulo = m_Pts.size() / divisor;
        }

        for ( int i = 0; i < m_Pts.size(); i += modulo) {
            float f[] = m_Pts.get(i);
            m.mapPoints(TempOut, f);

            int x = (int)TempOut[0];
            int y = (int)TempOut[1];
            if (x < 0)
                continue;

            if ((m_FloatMax != 0) && ((Math.abs(LastX-x) + Math.abs(LastY-y)) < GRAPH_FILTER)) {
                continue;
            }

            LastX = x;
            LastY = y;

            m_Floats[m_FloatMax++] = TempOut[0];
            m_Floats[m_FloatMax++] = TempOut[1];
        }
    }

    /**
     * Leaves min and max unchanged when there are no points.
     */
    public void BoundingBox(float min[],float max[]) {
        boolean bUnSet = true;
        for (int i = 0; i < m_Pts.size(); i++) {
            float f[] = m_Pts.get(i);
            if (bUnSet) {
                bUnSet = false;
                min[0] = max[0] = f[0];
                min[1] = max[1] = f[1];
            } else {
                min[0] = Math.min(f[0],min[0]);
                min[1] = Math.min(f[1],min[1]);
                max[0] = Math.max(f[0],max[0]);
                max[1] = Math.max(f[1],max[1]);
            }
        }
    }

    /**
     * Segments start grey and switch to blue from the first point whose mapped x exceeds
     * threshold. The segment ending at that point is already blue.
     */
    public void Draw(Canvas canvas, Paint p, float threshold) {

        p.setColor(0xFFCCCCCC);
        boolean bUnSet = true;
        int blueMark = 0xFFCCCCCC;
        for ( int i = 0; i < m_FloatMax; ) {
            This[0] = m_Floats[i++];
            This[1] = m_Floats[i++];
            if (bUnSet) {
                bUnSet = false;
            } else  {
                if (blueMark == 0xFFCCCCCC) {
                    if (threshold < This[0]) {
                        blueMark = 0xFF0000FF;
                        p.setColor(blueMark);
                    }
                }
                canvas.drawLine(Last[0],Last[1],This[0],This[1],p);
            }
            Last[0] = This[0];
            Last[1] = This[1];
        }
    }

    /**
     * Compares squared distances, so no square root is needed. Returns null when the list is empty
     * or every point is at least 10000 units away (squared, 1e8).
     */
    public float[] ClosestPt(float testPt[]) {
        float bestDist  = 100000000.0f;
        float[] bestPoint = null;

        for (int i = 0; i < m_Pts.size(); i++) {
            float f[] = m_Pts.get(i);
            float distance = (f[0]-testPt[0]) * (f[0]-testPt[0]) + (f[1]-testPt[1]) * (f[1]-testPt[1]);
            if (distance < bestDist) {
                bestDist = distance;
                bestPoint = f;
            }
        }
        return bestPoint;
    }
}
