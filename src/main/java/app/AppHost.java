/*
 * Shares the running activity and a finished flag, maps resource paths to raw resource ids, and
 * ends the activity on quit.
 */
package app;

public abstract class AppHost
{
	public static boolean finished = false;

	protected AppHost() {}

	public static GameActivity activity;
	
	public static int getRawResourceId(String resName)
	{
		if(resName.startsWith("/"))
		{
			resName = resName.substring(1);
		}
		
		// Example: "/Level-1.dat" loses its slash, then becomes "level_1_dat"; getIdentifier
		// returns 0 when nothing matches.
		resName = resName.toLowerCase().replaceAll("[^a-z0-9_]", "_");

		return activity.getResources().getIdentifier(activity.getPackageName() + ":raw/" + resName, null, null);
	}
	
	public final void quit()
	{
		finished = true;
		activity.finish();
	}
}
