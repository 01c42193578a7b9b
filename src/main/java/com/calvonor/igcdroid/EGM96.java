/*
 * Computes the geoid offset at a latitude and longitude from a grid file of big-endian signed
 * 16-bit post values in centimetres. getOffset finds the four posts around the point and reads
 * each through getPostOffset. getPostOffset looks the row up in an in-memory cache and otherwise
 * calls ReadDataRow, which copies the file out of the app resources on first use. rowsLoaded and
 * rowsDataLoaded are parallel lists: entry i of one is the row number whose bytes sit at entry i
 * of the other.
 */
package com.calvonor.igcdroid;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class EGM96
{
	protected static double INTERVAL = 0.25;
	protected static int NUM_COLS = 1440, NUM_ROWS = 721;
	protected String offsetsFileName = "ww15mgh.dac";
	protected ArrayList<Integer> rowsLoaded = new ArrayList<>();
	protected ArrayList<byte[]> rowsDataLoaded = new ArrayList<>();

	/**
	 * Returns the geoid offset in metres from a 0.25 degree grid by bilinear interpolation between
	 * the four surrounding posts. NaN input throws; a failed row read counts that post as 0.
	 * Synchronized: the tracking threads share the one grid file and its row cache.
	 */
	public synchronized double getOffset(double lat, double lon)
	{
		if (Double.isNaN(lat) || Double.isNaN(lon))
		{
			LOG.i("nullValue.AngleIsNull");
			throw new IllegalArgumentException("nullValue.AngleIsNull");
		}

		// Negative longitudes are moved into 0..360 so the column index is never negative; for
		// example, -0.1 becomes 359.9.
		if (!(lon >= 0.0))
		{
			lon += 360.0;
		}

		int rowA, rowC;
		// Row 0 is 90°N and rows step south by 0.25°. For example, lat 45.1 gives 44.9 / 0.25 =
		// 179.6, truncated to row 179. At the south pole there is no row below, so rowA is pulled
		// back to 719.
		rowA = (int) ((90.0 - lat) / INTERVAL);
		if (lat <= -90.0)
		{
			rowA = NUM_ROWS - 2;
		}
		rowC = rowA + 1;

		int colA, colC;
		colA = (int) (lon / INTERVAL);
		colC = colA + 1;
		// Near 360° the eastern post wraps round to column 0, which keeps colC inside 0..1439.
		if (lon >= 360.0 - INTERVAL)
		{
			colA = NUM_COLS - 1;
			colC = 0;
		}

		double latA, lonA;
		// latA is the latitude of the southern row rowC, so mylat is the fraction of a cell north
		// of it; lonA is the western column.
		latA = 90.0 - ((double) rowC * INTERVAL);
		lonA = (double) colA * INTERVAL;

		double NA, NB, NC, ND;
		NA = getPostOffset(rowA, colA);
		NB = getPostOffset(rowC, colA);
		NC = getPostOffset(rowC, colC);
		ND = getPostOffset(rowA, colC);

		double mylon, mylat;
		mylon = (lon - lonA) / INTERVAL;
		mylat = (lat - latA) / INTERVAL;

		// Each post is weighted by the area of the opposite sub-cell; at mylon = mylat = 0 only
		// NB, the south-west post, counts.
		double n = (1 - mylon) * (1 - mylat) * NB
				+ mylon * (1 - mylat) * NC
				+ mylon * mylat * ND
				+ (1 - mylon) * mylat * NA;
		return n / 100.0;
	}

	protected byte[] ReadDataRow(int row)
	{
		try
		{
			File dir = Utils.ProgramDataDirectory();
			File dataFile = new File(dir, offsetsFileName);
			if (dataFile.exists() == false)
			{
				if (dir.exists() == false)
				{
					dir.mkdir();
				}
				Utils.CopyResourceFile(IGCDroidApplication.This, dataFile, R.raw.ww15mgh);
			}

			RandomAccessFile raf = new RandomAccessFile(dataFile.getAbsolutePath(), "r");
			byte[] buf = new byte[NUM_COLS * 2];
			// Each row holds 1440 two-byte posts, so row r starts at byte r * 2880.
			raf.seek(row * NUM_COLS * 2);
			raf.read(buf, 0, NUM_COLS * 2);
			raf.close();
			return buf;
		}
		catch (Exception x)
		{
			LOG.e("Goid data file read", x);
			return null;
		}
	}

	// N is the undulation (offset) in cm
	protected double getPostOffset(int row, int col)
	{
		double N;
		byte[] buf = null;
		for (int i = 0; i < rowsLoaded.size(); ++i)
		{
			if (rowsLoaded.get(i) == row)
			{
				buf = rowsDataLoaded.get(i);
				break;
			}
		}

		if (buf == null)
		{
			buf = ReadDataRow(row);
			if (buf == null)
			{
				return 0.0;
			}
			else
			{
				rowsLoaded.add(row);
				rowsDataLoaded.add(buf);
			}
		}

		// Big-endian 16 bit signed value
		N = (short) (buf[col * 2] << 8 | buf[col * 2 + 1] & 0xff);
		return N;
	}
}
