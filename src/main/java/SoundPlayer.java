/*
 * Plays stored MIDI sequences by index and keeps at most maxPlayers Player objects open. load
 * appends the bytes and returns their index. play creates a Player when first needed, closing the
 * least recently played one when the history is full, then moves the id to the front of the
 * history. Player events are passed to GameCanvas.onSequenceEvent with codes 2 for end, 1 for
 * stopped and 6 for started.
 */
import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class SoundPlayer implements GameView, PlayerListener
{
	/** Ids of loaded players, most recently played first */
	private Vector history = new Vector();
	private int maxPlayers = 2;
	private Player[] players = {};
	private byte[][] midiData = {};
	private int lastPlayed = -1;

	private GameCanvas game;

	public SoundPlayer(GameCanvas parent)
	{
		game = parent;
	}

	public void tick() {}
	
	public int load(byte[] input, int id)
	{
		try
		{
			// Any failure is reported as id -1. play and stopSequence ignore negative ids.
			return storeSequence(input);
		}
		catch(Exception e)
		{
			return -1;
		}
	}

	/**
	 * Appends by copying into an array one longer, so two loads return ids 0 and 1. The player
	 * slots are rebuilt at the new length, leaving every slot empty until its next play.
	 */
	private int storeSequence(byte[] input) throws Exception
	{
		byte[][] newMidiData = new byte[midiData.length + 1][];
		System.arraycopy(midiData, 0, newMidiData, 0, midiData.length);
		newMidiData[midiData.length] = input;
		midiData = newMidiData;
		players = new Player[midiData.length];
		return midiData.length -1;
	}

	public void play(int id, int times)
	{
		Integer key = new Integer(id);
		if(GameCanvas.soundEnabled)
		{
			if(id < 0)
			{
				return;
			}

			try
			{
				// A count of 0 becomes -1, which MMAPI's setLoopCount treats as looping without
				// end.
				if(times == 0)
				{
					times = -1;
				}

				if(GameCanvas.debug)
				{
					game.debugText = "";
				}

				Player player;

				if(players[id] == null)
				{
					game.debugText = game.debugText+"size="+history.size()+", ";

					// Evicts only when the history is full and this id is not already in it.
					// Example with maxPlayers 2, history [3, 1], play 5: player 1 is closed, then
					// 5 is put in front, giving [5, 3].
					if(history.size() == maxPlayers
					&& history.indexOf(key) == -1)
					{
						// close the least recently played player to free its slot
						int oldest = ((Integer) history.elementAt(maxPlayers - 1)).intValue();
						players[oldest].close();
						players[oldest] = null;
						history.removeElementAt(maxPlayers - 1);

						if(GameCanvas.debug)
						{
							game.debugText = game.debugText+"trash="+oldest+", ";
						}
					}

					player = Manager.createPlayer(new
						ByteArrayInputStream(midiData[id]), "audio/midi");

					player.addPlayerListener(this);

					players[id] = player;

					if(GameCanvas.debug)
					{
						game.debugText = game.debugText+"load="+id+", ";
					}
				}
				else
				{
					player = players[id];
				}

				history.removeElement(key);
				history.insertElementAt(key, 0);

				// MMAPI rejects setLoopCount on a started Player, so a running one is stopped
				// first.
				if(player.getState() == Player.STARTED)
				{
					player.stop();
				}
				
				player.setLoopCount(times);
                player.start();
			}
			catch(Exception e)
			{
				if(GameCanvas.debug)
				{
					game.debugText = game.debugText+" buf=";
					Enumeration h = history.elements();
					while(h.hasMoreElements())
					{
						game.debugText = game.debugText+""+h.nextElement()+", ";
					}
					game.debugText = game.debugText+""+e.toString()+" id="+id;
				}
			}
		}
	}

	/**
	 * Only pauses the player. It stays loaded and stays in the history.
	 */
	public void stopSequence(int id)
	{
		if(id < 0)
		{
			return;
		}

		if(players[id] != null)
		{
			try
			{
			    players[id].stop();
			}
			catch(Exception e){}
		}
	}

	/**
	 * Closes and clears every slot and empties the history, so each later play creates a new
	 * Player.
	 */
	public void stopAll()
	{
		for(int id = 0; id < players.length; id++)
		{
			if(players[id] != null)
			{
				stopSequence(id);
				players[id].close();
				players[id] = null;
			}
		}
		history.removeAllElements();
	}

	public void prepare(Canvas canvas, boolean force)
	{
		canvas.setFullScreenMode(true);
	}

	public void playerUpdate(Player player, String event, Object eventData)
	{
		int id = -1;

		// Finds the slot by identity. Events from players no longer in a slot are ignored.
		for(int c = 0; c < players.length; c++)
		{
			if(players[c] == player)
			{
				id = c;
				break;
			}
		}

		if(id != -1)
		{
			// Accepts both the MMAPI constant spelling and an upper-case form.
			if(event.equals("END_OF_MEDIA")
				|| event.equals("endOfMedia"))
			{
				game.onSequenceEvent(id, 2);
			}
			else if(event.equals("STOPPED")
				|| event.equals("stopped"))
			{
				game.onSequenceEvent(id, 1);
			}
			else if(event.equals("STARTED")
				|| event.equals("started"))
			{
				game.onSequenceEvent(id, 6);
			}
		}
	}

	public void setMaxPlayers(int amount)
	{
		maxPlayers = amount;
	}
	
	public final int getMaxPlayers()
	{
		return maxPlayers;
	}
}
