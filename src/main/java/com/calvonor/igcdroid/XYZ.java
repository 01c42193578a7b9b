package com.calvonor.igcdroid;

/**
 * A flat position in metres (_X east, _Y north, _Z up) from GPSPosition's origin.
 */
class XYZ
{
	double _X;
	double _Y;
	double _Z;

	static double dist( XYZ a, XYZ b )
	{
		return Math.sqrt( dist_sqr( a, b ) );
	}

	static double dist_sqr( XYZ a, XYZ b )
	{
		double dx = a._X - b._X;
		double dy = a._Y - b._Y;
		double dz = a._Z - b._Z;
		return dx * dx + dy * dy + dz * dz;
	}

	/**
	 * Squared distance from p to the nearest point of the segment a-b. A zero length segment
	 * gives the squared distance to a.
	 */
	static double dist_sqr_Point_to_Segment( XYZ p, XYZ a, XYZ b )
	{
		double vx = b._X - a._X, vy = b._Y - a._Y, vz = b._Z - a._Z;
		double len2 = vx * vx + vy * vy + vz * vz;
		double t = 0;
		if( len2 > 0 )
		{
			t = ( (p._X - a._X) * vx + (p._Y - a._Y) * vy + (p._Z - a._Z) * vz ) / len2;
			t = Math.max( 0, Math.min( 1, t ) );
		}
		XYZ nearest = new XYZ();
		nearest._X = a._X + t * vx;
		nearest._Y = a._Y + t * vy;
		nearest._Z = a._Z + t * vz;
		return dist_sqr( p, nearest );
	}
}
