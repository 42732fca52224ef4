package display;

/**
 * Display settings: the loaded flag, and the physical screen size (as Renderer.screen).
 */
public class Settings
{
	public static boolean loaded;

	public int width;
	public int height;

	public void setSize(int w, int h)
	{
		width = w;
		height = h;
	}
}
