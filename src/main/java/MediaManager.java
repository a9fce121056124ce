/*
 * Plays short game sounds and vibration through the MIDP media API. The constructor reads resource
 * "500" to learn each track's MIME type. initPlayers must run before playSound so that the player
 * cache exists. playSound maps a stream id to a track, builds a realized, prefetched Player from
 * that track's resource and starts it at the current volume. Static fields hold the cache, the
 * current player and index, the volume and the sound and vibrate flags, so one sound plays at a
 * time.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MediaManager implements PlayerListener {

  /**
   * Level passed to VolumeControl.setLevel, whose scale runs from 0 to 100.
   */
  private static final byte VOL_WITH_SOUND = 50;

  private static final byte VOL_WITHOUT_SOUND = 0;

  private static GameCore coreInstance;

  /**
   * Per track, an index into mimeTypes; -1 marks a stream with no file.
   */
  private int[] trackTypeIndex;

  private String[] mimeTypes;

  private static byte volume;

  private static boolean soundOn;

  private static boolean vibrateOn;

  private static int currentIndex;

  private static Player[] players = null;
  
  private static Player currentPlayer = null;


  public MediaManager(GameCore instance) {
    coreInstance = instance;

    trackTypeIndex = null;
    mimeTypes = null;

    loadData();
  }


  private final void loadData() {
    try {
      // Resource layout is six UTF strings, an int track count, then one int per track.
      InputStream dis = coreInstance.getMenu().open("500");
      DataInputStream dataInputStream = new DataInputStream(dis);

      mimeTypes = new String[6];
      for (int i = 0; i < 6; i++) {
        mimeTypes[i] = dataInputStream.readUTF();
      }

      trackTypeIndex = new int[dataInputStream.readInt()];
      // Entries not filled from the stream stay -1, so playSound skips those tracks.
      GameCore.fillInts(trackTypeIndex, -1);
      int count = 0;
      while (dataInputStream.available() > 0) {
        try {
          trackTypeIndex[count++] = dataInputStream.readInt();
        } catch (Exception e) {
          e.getMessage();
          GameCore.printError(e);
        }
      }

      dataInputStream.close();
      dis.close();
      
    } catch (Exception e) {
      GameCore.printError(e);
    }
  }


  private final Player createPlayer(int index) {
    Player player = null;
    try {
      // The resource name is the index plus 501 in decimal, so index 3 reads "504", matching the
      // stream id playSound receives.
      ByteArrayInputStream bais = new ByteArrayInputStream(coreInstance.getMenu().readBytes(
          new StringBuffer().append(index + 501).append("").toString()));
      player = Manager.createPlayer(bais, mimeTypes[trackTypeIndex[index]]);
      bais.close();

      // Realizing and prefetching here acquires the media resources before start() is called.
      player.realize();
      player.prefetch();
      
      players[index] = player;
    } catch (Exception e) {
      new StringBuffer().append("MediaManager::play() Erro playing sound = ").append(index).append(" | ").append(
          e.getMessage()).toString();
      GameCore.printError(e);
    }
    // Returns null if any step above throws.
    return player;
  }


  public final void initPlayers() {
    if (trackTypeIndex == null) {
      GameCore.printError(null);
      return;
    }

    // The volume is reset to the audible level whatever soundOn currently holds.
    volume = VOL_WITH_SOUND;

    players = null;
    // One slot per track, all null until a track is first played.
    players = new Player[trackTypeIndex.length];
  }


  public final void release() {
    trackTypeIndex = null;
    if (players != null) {
      for (int i = players.length - 1; i >= 0; --i) {
        players[i] = null;
      }
    }
    players = null;

    if (mimeTypes != null) {
      GameCore.clearArray(mimeTypes);
    }
    currentPlayer = null;
  }


  public static void setSoundOn(boolean pSoundOn) {
    volume = (pSoundOn ? VOL_WITH_SOUND : VOL_WITHOUT_SOUND);
    soundOn = pSoundOn;
  }


  public static boolean isSoundOn() {
    return soundOn;
  }


  public static boolean isVibrateOn() {
    return vibrateOn;
  }


  public final void playSound(int streamId) {
    int index;
    int streamIndex;

    // For example, stream id 503 gives index 2, while ids below 501 or past the last track give
    // -1.
    if (streamId < 501) {
      streamIndex = -1;
    } else {
      index = streamId - 501;
      streamIndex = ((trackTypeIndex != null) && (index >= 0) && (index < trackTypeIndex.length)) ? index : -1;
    }

    // if the streamIndex is invalid, we just ignore the call
    if (streamIndex < 0) {
      return;
    }

    if (trackTypeIndex == null) {
      return;
    }

    // Ignore streams in which we don't have a file (i.e. track type = -1)
    if (trackTypeIndex[streamIndex] != -1 && soundOn) {
      // A started sound is not cut off by a higher-indexed one, so lower indices take priority.
      // While index 1 plays, a request for 4 returns here, but a request for 0 stops it and plays
      // 0.
      if (currentPlayer != null &&
          streamIndex > currentIndex &&
          currentPlayer.getState() == Player.STARTED) {
        return;
      } else {
        // stop all sounds
        MediaManager.stopAll();
      }

      currentIndex = streamIndex;

      try {
        if (players[streamIndex] == null) {
          currentPlayer = createPlayer(streamIndex);
        } else {
          if (players[streamIndex] == null) {
            players[streamIndex] = createPlayer(streamIndex);
          }
          currentPlayer = players[streamIndex];
        }

        VolumeControl volc;
        if ((volc = (VolumeControl)currentPlayer.getControl("VolumeControl")) != null){
          volc.setLevel(volume);
        }

        // Rewinding lets a reused player start again from the beginning.
        currentPlayer.setMediaTime(0);
        currentPlayer.start();
      } catch (Exception e) {
        new StringBuffer().append("MediaManager::play() Erro playing sound = ").append(streamIndex).append(" | ").append(
            e.getMessage()).toString();
        GameCore.printError(e);
      }
    }
  }


  /**
   * Stops every cached player, then stops, deallocates and closes the current one. Its slot is
   * cleared, so the next play of that track builds a new player.
   */
  public static void stopAll() {
    // players is null before initPlayers() and after release()
    if (players != null) {
      for (int i = 0; i < players.length; ++i) {
        if (players[i] != null) {
          try {
            players[i].stop();
          } catch (Exception e) {
            new StringBuffer().append("MediaManager::stop() 1 Erro stopping sound ... | ").append(e.getMessage()).toString();
            GameCore.printError(e);
          }
        }
      }
    }
    if (currentPlayer != null) {
      try {
        currentPlayer.stop();
        currentPlayer.deallocate();
        currentPlayer.close();
      } catch (Exception e) {
        new StringBuffer().append("MediaManager::stop() 2 Erro stopping sound ... | ").append(e.getMessage()).toString();
        GameCore.printError(e);
      }
      // This needs players to be non-null whenever currentPlayer is set.
      players[currentIndex] = null;
      currentPlayer = null;
    }
  }


  public static void setVibrateOn(boolean pVibrateOn) {
    vibrateOn = pVibrateOn;
  }


  public final void playerUpdate(Player player, String event, Object data) {
  }


  public static boolean isPlaying() {
    if (currentPlayer != null) {
      // Reports only the current player, so a sound counts as playing only while it is in the
      // STARTED state.
      return (currentPlayer.getState() == Player.STARTED);
    }
    return false;
  }


  public static void vibrate() {
    if (vibrateOn) {
      // Vibrates for 250 milliseconds, and only while vibrateOn is set.
      Display.getDisplay(coreInstance.getMidlet()).vibrate(250);
    }
  }

}
