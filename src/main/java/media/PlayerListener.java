/*
 * Callback for player events such as "started", "stopped", "endOfMedia" and "closed".
 */
package media;

public interface PlayerListener
{
	public void playerUpdate(Player player, String event, Object eventData);
}
