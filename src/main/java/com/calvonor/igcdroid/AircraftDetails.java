/*
 * Holds the identity of the glider being flown (type, registration, contest ID, ENL use and OGN
 * ID). The copy constructor copies every field, and FromPreferences loads the current glider from
 * GliderSet or clears every field to empty or false when there is none.
 */
package com.calvonor.igcdroid;

import android.content.Context;

class AircraftDetails 
{
	String GliderType = "";
	String GliderID = "";
	String CompetitionID = "";
	boolean	UseENL = false;
	transient String OGNID = ""; // not saved

	AircraftDetails()
	{

	}
	
	AircraftDetails(AircraftDetails from)
	{
		GliderType = from.GliderType;
		GliderID = from.GliderID;
		CompetitionID = from.CompetitionID;
		UseENL = from.UseENL;
		OGNID = from.OGNID;
	}
	
	void FromPreferences(Context context)
	{
		GliderSet gs = new GliderSet(context);
		GliderDefn g = gs.CurrentGlider();
		// With no current glider the fields are reset instead of left alone, so a reused object
		// does not keep a previous glider's details.
		if (g != null)
		{
			GliderID = g.ID;
			GliderType = g.Type;
			CompetitionID = g.ContestID;
			UseENL = g.UseENL;
			OGNID = g.OGNID;
		}
		else
		{
			GliderID = "";
			GliderType = "";
			CompetitionID = "";
			UseENL = false;
			OGNID = "";
		}
	}
}
