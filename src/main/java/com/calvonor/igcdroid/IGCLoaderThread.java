package com.calvonor.igcdroid;

import java.io.File;
import java.util.ArrayList;

/**
 * This class takes multiple flights and adds them to the history (flight list)
 * box in a busy thread safe way so the user can see them being added in the background.
 */
class IGCLoaderThread extends Thread
{
	// Copy this many flights to the UI in one go (or when complete)
	final int FLIGHT_BLOCK_LOAD_SIZE = 20;
	IGCDroidApplication m_App;

	IGCLoaderThread (IGCDroidApplication App)
	{
		m_App = App;
	}

	/**
	 * Only this thread touches the list; after a post a new list is made, so the batch handed to
	 * the main thread is not changed again.
	 */
	ArrayList<Flight> Flights = new ArrayList<>();

	void Publish (Flight f, boolean flush)
	{
		if (f != null) Flights.add (f);
		// Flights go to the UI in batches of 20; a flush posts whatever is left, even an empty
		// list.
		if (flush == false && Flights.size() < FLIGHT_BLOCK_LOAD_SIZE) return;
		class MyRunnable implements Runnable
		{
			ArrayList<Flight> _F;
			IGCDroidApplication _App;
			MyRunnable (IGCDroidApplication App, ArrayList<Flight>F)
			{
				_F = F;
				_App = App;
			}
			public void run()
			{
				_App.AddFlights(_F);
			}
		}
		m_App.mHandler.post(new MyRunnable(m_App, Flights ) );
		Flights = new ArrayList<>();
	}

	void LoadIGCFiles ()
	{
		try
		{
			File FlightDir = Utils.FlightsDirectory();
			File files[] = FlightDir.listFiles();
			for (File file : files)
			{
					Flight f = Utils.LoadFlightJson(file.getName());
					if (f != null)
					{
						Publish(f, false);
					}
			}
		}
		catch (Exception ex)
		{
			LOG.e ("LoadIGCFiles", ex);
		}
		// Placed after the catch so a partial batch still reaches the UI when listing or loading
		// fails.
		Publish(null,true);	// flush queue to UI
	}


	@Override
	public void run ()
	{
		LoadIGCFiles ();
	}

}
