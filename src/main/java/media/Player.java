/*
 * Playback operations; AndroidPlayer implements them over MediaPlayer, and Manager.createPlayer
 * returns them.
 */
package media;

public interface Player
{
		void prefetch();
		void start() throws MediaException;
		void stop() throws MediaException;
		void close();
		void setLoopCount(int count);
		void addPlayerListener(PlayerListener listener);
		int getState();
		long setMediaTime(long now);
}
