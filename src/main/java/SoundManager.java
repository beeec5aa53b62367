/*
 * Loads the 32 sound resources and plays them on a polling thread. `init` creates realized players
 * up front for sounds whose flags match the group, up to ten, and keeps the rest as byte streams.
 * Those streams are later loaded into a rotating pool of temporary player slots. `requestSound`
 * only records the wanted id and loop count in shared static fields. `run` picks the request up,
 * stops the current sound, and then loads or prefetches the new player and starts it.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements Runnable
{
	public static boolean running = false;
	public static int requestedSound = -2;
	public static int loopCount = 1;
	public static Player [] players;
	public static int currentSound = -2;
	public static ByteArrayInputStream [] streams;
	public static int [] playerSlots;
	public static int tempPlayerCount;
	public static int nextSlot;
	
	public static String mimeTypes[] = {
		"audio/x-tone-seq",
		"audio/x-wav",
		"audio/midi"
	};
		
	public static void init( int soundGroup )
	{
		players = new Player [32];
		streams = new ByteArrayInputStream [32];
		tempPlayerCount = 10;
		nextSlot = 0;
		
		// The group selects bits above the priority nibble; for group 3 the mask is 48, so flag 49
		// gets an up-front player and flag 3 is kept as a stream.
		int soundMask = soundGroup << 4;
		
		GameEngine.openResource( "/snd", true );
		for ( int i = 0; i < 32; ++i )
		{
			try
			{
				ByteArrayInputStream is = new ByteArrayInputStream( GameEngine.getResourceData( i, false ) );
				if ( players[ i ] != null )
				{
					players[ i ].close();
					players[ i ] = null;
				}
				// Each up-front player uses one of the ten slots; whatever is left becomes the
				// size of the temporary slot pool.
				if ( tempPlayerCount > 0 && ( SoundFlags.soundFlags[ i ] & soundMask ) != 0 )
				{
					players[ i ] = Manager.createPlayer( is, mimeTypes[ ( i < 0 ) ? 1 : 2 ] );
					players[ i ].realize();
					--tempPlayerCount;
				}
				else
				{
					streams[ i ] = is;
				}
			}
			catch ( Exception e )
			{
			}
			System.gc();
		}
		
		if ( tempPlayerCount > 0 )
		{
			playerSlots = new int [ tempPlayerCount ];
			for ( int i = 0; i < tempPlayerCount; ++i )
				playerSlots[ i ] = -2;
		}
		
		GameEngine.closeResource();
		
		System.out.println( "_numTempPlayers = " + tempPlayerCount );
	}
	
	public static boolean isPlaying()
	{
		try
		{
			if ( currentSound < 0 )
				return false;
			if ( players[ currentSound ] == null )
				return false;
			if ( players[ currentSound ].getState() == Player.STARTED )
				return true;
			return false;
		}
		catch ( Exception e )
		{
			// A failing state query counts as playing, so the caller falls back to the priority
			// comparison.
			return true;
		}
	}

	public static void requestSound( int soundId, int loopCount_ )
	{
		if ( isPlaying() )
		{
			// A request with a lower priority nibble than the playing sound is dropped; equal or
			// higher replaces it. With flag 1 against flag 51, the comparison is 1 < 3, so the
			// request is ignored.
			int priority = SoundFlags.soundFlags[ soundId ] & 0xf;
			int curPriority = SoundFlags.soundFlags[ currentSound ] & 0xf;
			
			if ( priority < curPriority )
				return;
		}
		loopCount = loopCount_;
		requestedSound = soundId;	
	}
	
	public static void stopCurrent()
	{
		if ( currentSound >= 0 )
		{
			try
			{
				Player p = players[ currentSound ];
				if ( p != null )
				{
					if ( Player.STARTED == p.getState() )
					{
						p.stop();
					}
					if ( Player.PREFETCHED == p.getState() )
					{
						p.deallocate();
					}
				}
			} catch ( Exception e ) { }
			currentSound = -2;
		}
	}

	private static void loadIntoSlot( int soundId )
	{
		// Round-robin: the sound that last held this slot loses its player.
		int evictedSound = playerSlots[ nextSlot ];
		if ( evictedSound != -2 && players[ evictedSound ] != null ) 
		{				
			players[ evictedSound ].close();
			players[ evictedSound ] = null; // make room for a new stream
		}
		
		try
		{			
			playerSlots[ nextSlot ] = soundId;
			// The stream may have been read by an earlier player, so it is rewound first.
			streams[ soundId ].reset();
			players[ soundId ] = Manager.createPlayer( streams[ soundId ], mimeTypes[ ( soundId < 0 ) ? 1 : 2 ] );
			players[ soundId ].realize();
			players[ soundId ].prefetch();			
		}
		catch( Exception e )
		{
		}
		
		nextSlot++;
		if ( nextSlot == tempPlayerCount )
			nextSlot = 0;
	}
	
	public final void run()
	{
		running = true;
		
		while ( running )
		{
			try
			{
				if ( requestedSound >= 0 )
				{
					// Re-requesting a sound that is already started just clears the request
					// without restarting it.
					if ( requestedSound == currentSound && players[ currentSound ] != null && players[ currentSound ].getState() == Player.STARTED )
					{
						requestedSound = -2;
						continue;
					}
					stopCurrent();
					int requested = requestedSound;
					if ( players[ requestedSound ] == null )
						loadIntoSlot( requestedSound );
					else
						players[ requestedSound ].prefetch();
					
					// If a new request for sound 19 arrived during loading, it is left pending so
					// the next pass handles it.
					if ( requested != requestedSound && requestedSound == 19 )
					{
						currentSound = requestedSound;
						continue;
					}
					currentSound = requestedSound;
					
					requestedSound = -2;
					
					if ( players[ currentSound ] != null )
					{
						( ( VolumeControl ) players[ currentSound ].getControl( "VolumeControl" ) ).setLevel( 100 );
						players[currentSound].setLoopCount( loopCount );
				
						players[ currentSound ].start();
						System.out.println( "player started ok " + currentSound );
					}
				}
				else
				{
					// No request is pending, so the loop yields instead of spinning.
					Thread.yield();
				}
			} catch ( Exception e ) { }
		}
	}

}
