/*
 * Holds latitude, longitude and height, copies them null-safely, and gives height less the geoidal
 * separation.
 */
package com.calvonor.igcdroid;

class LLH
{	
	double 				_Lat;
	double 				_Long;
	double				_Height;

	static 
	LLH Clone( LLH in )
	{
		if( in == null )
		{
			return null;
		}
		
		LLH out = new LLH();
		out._Lat = in._Lat;
		out._Long = in._Long;
		out._Height = in._Height;
		return out;
	}
	
	double SeaLevelElevation()
	{
		return _Height - Utils.GeoidalSeparation( this );
	}
}
