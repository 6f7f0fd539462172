import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Wraps one Player and keeps its source bytes and MIME type, so that play() can rebuild the player
 * after close() has released it.
 */
public final class MidiPlayer
{
	private Player  player;

	// Información almacenada por si se necesita recargar el sonido
	private byte[]  data;

	private String  mimeType;


	// The MidiPlayer that started last
	public static MidiPlayer activePlayer;


	/**
	 * Crea el player
	 */
	public MidiPlayer(byte[] data, String mimeType)
	{
		load(data, mimeType);
	}

	public MidiPlayer()
	{
	}


	/**
	 * If createPlayer throws, nothing is reported and player, data and mimeType all keep their
	 * previous values.
	 */
	private void load(byte[] data, String mimeType)
	{
		try
		{
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			player = Manager.createPlayer(in, mimeType);
			in.close();
			// The bytes and type are stored only after createPlayer succeeds.
			this.data = data;
			this.mimeType = mimeType;
		}
		catch (IOException ex)
		{
		}
		catch (MediaException ex)
		{
		}
	}


	/**
	 * Cierra todos los players para liberar memoria
	 */
	public static final void stopAll()
	{
		try
		{
			// Closing each sound frees its memory, and play() rebuilds any closed one from its
			// saved bytes.
			GameMidlet.audioMain.close();
			GameMidlet.audioBonus.close();
			GameMidlet.audioStrike.close();
			GameMidlet.audioSpare.close();
			GameMidlet.audioMenu.close();
		}
		catch (Exception e)
		{
		}	
	}

	public static final boolean isDisabled()
	{
		return false;
	}


	/**
	 * Cierra el player  para liberar memoria
	 */
	public final void close()
	{
		// This can be called repeatedly. The null check makes later calls do nothing, and the
		// nulled player makes the next play() reload it.
		if (player == null)
			return;

		try
		{
			player.stop();
			player.deallocate();
			player.close();
			player = null;
		}
		catch (Exception e)
		{
		}
	}


	/**
	 * Se reproduce el sonido que se cargo
	 * @param loop, loop es para poder saber si se quiere reproducir en "loop"
	 */
	public final boolean play(boolean loop)
	{
		try
		{
			// A closed player is rebuilt only after stopAll(), so the other sounds are released
			// first.
			if (player == null)
			{
				stopAll();
				load(data, mimeType);
			}

			// A count of -1 repeats until stopped, and 1 plays once.
			if (loop)
				player.setLoopCount(-1);
			else
				player.setLoopCount(1);

			player.start();

			activePlayer = this;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// This returns true even when start() threw.
		return true;
	}


	public static final boolean isLoaded(MidiPlayer lf)
	{
		return false;
	}


	/**
	 * The first record holds one flag byte per sound. A data record follows only for each nonzero
	 * flag, in this order; flags {1,0,1,0,0} mean the next records are main, then strike.
	 */
	public static final void loadSounds()
	{
		try
		{
			DataFile file = new DataFile("/sounds.dat");

			byte[] useSound = file.readNext();

			if (useSound[0] != 0)
				GameMidlet.audioMain = new MidiPlayer(file.readNext(), "audio/midi");

			if (useSound[1] != 0)
				GameMidlet.audioBonus = new MidiPlayer(file.readNext(), "audio/midi");

			if (useSound[2] != 0)
				GameMidlet.audioStrike = new MidiPlayer(file.readNext(), "audio/midi");

			if (useSound[3] != 0)
				GameMidlet.audioSpare = new MidiPlayer(file.readNext(), "audio/midi");

			if (useSound[4] != 0)
				GameMidlet.audioMenu = new MidiPlayer(file.readNext(), "audio/midi");

			file.close();
		}
		catch (Exception e)
		{
		}
	}
}
