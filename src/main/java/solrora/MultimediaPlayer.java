package solrora;

public class MultimediaPlayer
{
	/**
	 * Plays nothing: the sound where the Mobile Media API is absent. AudioPlayer calls this
	 * version when it has no player.
	 */
	public void play()
	{
	}
}
