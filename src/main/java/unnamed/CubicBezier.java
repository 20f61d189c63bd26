/*
 * Precomputes cubic Bézier easing curves as 100-row tables of (x, y) samples and looks up y for a
 * given x. The private constructor fills the four fixed curves and an optional custom one from
 * setting 116, so getInstance must run before any lookup finds a table. findIndex maps x to a row,
 * and valueAt reads that row's y.
 */
package unnamed;

public final class CubicBezier
{
	private static CubicBezier instance;
	
	public static final CubicBezier getInstance()
	{
		if (instance == null)
		{
			instance = new CubicBezier();
		}
		
		return instance;
	}
	
 	/**
 	 * custom stays null until setCustom accepts a spec.
 	 */
 	private static float[][] 
		ease, easeIn, easeOut, easeInOut, custom;
	
 	private CubicBezier()
 	{
		ease      = buildCurve(0.25F, 0.1F, 0.25F, 1.0F);
		easeIn    = buildCurve(0.42F, 0.0F, 1.0F,  1.0F);
		easeOut   = buildCurve(0.0F,  0.0F, 0.58F, 1.0F);
		easeInOut = buildCurve(0.42F, 0.0F, 0.58F, 1.0F);
		
		setCustom(BrowserSettings.get(116));
 	}
 	
 	public final void setCustom(String spec)
	{
		String[] parts = StringUtil.split(spec, ',');
		// A spec without exactly four comma-separated parts leaves the previous custom curve as it
		// was.
		if (parts.length != 4)
		{
			return;
		}
		
		float x1 = Float.parseFloat(parts[0]);
		float y1 = Float.parseFloat(parts[1]);
		float x2 = Float.parseFloat(parts[2]);
		float y2 = Float.parseFloat(parts[3]);
		
		// Any control value outside 0..1 drops the custom curve, so its timing code then gives -1
		// and the backup value.
		if (x1 < 0.0F || y1 < 0.0F || x2 < 0.0F || y2 < 0.0F
			|| x1 > 1.0F || y1 > 1.0F || x2 > 1.0F || y2 > 1.0F)
		{
			custom = null;
		}
		else
		{
			custom = buildCurve(x1, y1, x2, y2);
		}
 	}
 	
 	private static float[][] buildCurve(float lastValX, float lastValY, float nowValX, float nowValY)
	{
		float[][] ret = new float[100][2];
		boolean linear = lastValX == 0.0F && lastValY == 0.0F && nowValX == 1.0F && nowValY == 1.0F;
		float step = 0.0F;
		
		while (step <= 1.0F)
		{
			float a = bezierComponent(step, lastValX, nowValX);
			float b = linear ? a : bezierComponent(step, lastValY, nowValY);
			
			ret[(int)(step * 100.0F)][0] = a;
			ret[(int)(step * 100.0F)][1] = b;
			
			step = (float)((double)step + 0.01D);
 		}
		
		return ret;
 	}
 	
 	/**
 	 * One coordinate of a Bézier from 0 to 1 with control values p1 and p2. For t = 0.5 and p1 =
 	 * p2 = 0.25 it gives 0.09375 + 0.09375 + 0.125 = 0.3125.
 	 */
 	private static float bezierComponent(float t, float p1, float p2)
	{
		return 3.0F * t * (1.0F - t) * (1.0F - t) * p1
			 + 3.0F * t * t           * (1.0F - t) * p2
			 +        t * t           * t;
 	}

 	
 	public final int findIndex(int start, float x, int timingFn)
	{
		int result = 0;
		float[][] curve = curveFor(timingFn);
		if (curve == null || curve.length == 0)
		{
			return -1;
		}
		
		for (int i = start; ; i++)
		{
			if (i >= curve.length)
			{
				break;
			}
			
			float x1 = curve[i][0];
			if(x1 > x)
			{
				// pick whichever neighbour lies closer to x
				float x0 = curve[i - 1][0];
				float d0 = x0 - x; if (d0 < 0.0F) d0 = -d0;
				float d1 = x1 - x; if (d1 < 0.0F) d1 = -d1;
				
				result = d0 <= d1 ? i - 1 : i;
				break;
			}
 		}
		
		// No sample passed x, so for x above 0.01 curve.length is returned, which valueAt treats
		// as out of range.
		if (result == 0 && x > 0.01F)
		{
			result = curve.length;
		}
		
		return result;
 	}
	
 	/**
 	 * Falls back to backup when i is negative or past the table (findIndex's curve.length), or
 	 * the curve is unknown.
 	 */
 	public final float valueAt(int i, float backup, int timingFn)
	{
		float[][] curve = curveFor(timingFn);
		if(i >= 0 && null != curve && i < curve.length)
		{
			return curve[i][1];
		}
		return backup;
 	}
 	
 	private static float[][] curveFor(int timingFn)
	{
		if (timingFn == 3953) { return custom;    } 
		if (timingFn == 3054) { return ease;      } 
		if (timingFn == 1892) { return easeIn;    } 
		if (timingFn == 3279) { return easeOut;   } 
		if (timingFn == 3397) { return easeInOut; } 
		return null;
 	}
}
