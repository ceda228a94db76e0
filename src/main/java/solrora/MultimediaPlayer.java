package solrora;

public class MultimediaPlayer
{
	/**
	 * No-op default; AudioPlayer calls this version when it has no player.
	 */
	public void onPlayerUnavailable()
	{
	}
}
