/*
 * Plays one audio resource at a time from a background thread that polls req every 10 ms. setTrack
 * stores the index and bumps req; the thread then resets req, stops any player and starts a new
 * one, choosing MIDI for .mid, AMR for .amr and WAV for other names. For a looping track the
 * thread sets req to 1 and waits the track's duration in milliseconds. The track replays when that
 * wait ends; stopPlayback clears req and playingIndex, and a new setTrack changes trackIndex, and
 * either one cuts the wait short.
 */
import com.me4android.me4android.Me4Android;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundPlayer implements Runnable
{
	public SoundPlayer(String[] snd,boolean[] loop,int[] trackDurations,int[] da)
	{
		names=snd;
		loops=loop;
		durations=trackDurations;
		new Thread(this).start();
	}
	private static Player player=null;
	private void startPlayback()
	{
		// Closes the previous player first, so only one player is ever held in the static field.
		stopPlayback();
		try {
			player=Manager.createPlayer(Me4Android.getResourceAsStream(getClass(),
							"/"+names[trackIndex]),names[trackIndex].toLowerCase().endsWith(".mid")?"audio/midi":names[trackIndex].toLowerCase().endsWith(".amr")?"audio/amr":"audio/x-wav");
		}
		catch (Exception e)
		{
		}
		try {
			if (player!=null)
			{
				player.start();
				// playingIndex is set only after start succeeds, and the loop check in run relies
				// on this.
				playingIndex=trackIndex;
			}
		}
		catch (Exception e)
		{
		}
	}
	
	public void stopPlayback()
	{
		// Clearing req and playingIndex also ends any loop wait in run.
		req=0;
		playingIndex=-1;
		try
		{
			if (player!=null)
			{
				player.stop();
				player.close();
			}
		}
		catch (Exception e)
		{
		}
		player=null;
	}
	private static SoundPlayer thIns;
	private static String[] names;
	private static boolean[] loops;
	private static int[] durations;
	private static volatile int req=0;
	private static volatile int trackIndex=-1;
    public void setTrack(int index)
	{
		thIns.trackIndex=index;
		req++;
	}
	private static volatile int playingIndex=-1;
	public void setTrackLoop(int index,boolean loop)
	{
		// Out-of-range indices skip the loop flag but still request playback.
		if (loops!=null && index<loops.length) loops[index]=loop;
		setTrack(index);
	}
	public void run()
	{
		while (true)
		{
			if (req>=1)
			{
				req=0;
				startPlayback();
				// Only a track that started is looped; one that failed to load or start is not retried.
				if (playingIndex>=0 && trackIndex>=0 && loops!=null && loops[trackIndex])
				{
					long last=System.currentTimeMillis();
					req=1;
					// The wait ends early when req is cleared by stopPlayback, or when setTrack
					// picks another track, because playingIndex then no longer equals trackIndex.
					while (System.currentTimeMillis()<last+durations[trackIndex] && req>=1 && playingIndex==trackIndex)
					{
						try {
							Thread.sleep(10);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			else
			try
			{
				Thread.sleep(10);
			}
			catch (Exception e)
			{
			}
		}
	}
}
