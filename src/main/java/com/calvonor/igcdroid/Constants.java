/*
 * Integer codes for GPS status, ordered from no GPS at 0 to a high-accuracy position at 4.
 */
package com.calvonor.igcdroid;

class Constants 
{
	// GPS status
	
	final static int eNotAvailable = 0; 
	final static int eNoPosition = 1;
	final static int eOldPosition = 2;
	final static int eLowAccuracy = 3;
	final static int eHighAccuracy = 4;
}
