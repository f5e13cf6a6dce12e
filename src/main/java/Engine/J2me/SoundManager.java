package Engine.J2me;

import Engine.Game.GameCore;
import Engine.Tools.StreamReader;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// Manages single audio playback and a pooled set of UI click effects.
public final class SoundManager
{
    /** Currently playing music/clip player. */
    private static Player currentPlayer = null;
    // Click (UI) effect players.
    public static Player[] clickPlayers = new Player[3];

    /** Generic effect players (indices 1..5 are played). */
    public static Player[] effectPlayers = new Player[6];
    public static int clickIndex;

    /** Prepare a resource by name using inferred MIME type. */
    public static void playSound(String soundName)
    {
        try
        {
            // The leading slash makes the name an absolute resource path, and the MIME type comes
            // from the extension.
            InputStream stream = StreamReader.openResource("/" + soundName);
            currentPlayer = Manager.createPlayer(stream, getMimeType(soundName));
            currentPlayer.realize();
            currentPlayer.prefetch();
            stream.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /** Start or resume playback with a requested loop count. */
    public static void startPlayer(int loopCount)
    {
        if (currentPlayer == null)
        {
            return;
        }
        // Music plays only while the music switch is on; effects below follow the effects switch.
        if (GameCore.musicEnabled)
        {
            try
            {
                // If not prefetched, prepare again with the requested loop count.
                if (currentPlayer.getState() != Player.PREFETCHED)
                {
                    currentPlayer.realize();
                    currentPlayer.prefetch();
                    // Both 0 and -1 mean loop forever (setLoopCount rejects 0).
                    if (loopCount == -1 || loopCount == 0)
                    {
                        currentPlayer.setLoopCount(-1);
                    }
                    else
                    {
                        currentPlayer.setLoopCount(loopCount);
                    }
                }
                else
                {
                    // If already prefetched, just update loop count; 0 loops forever here too.
                    if (loopCount == -1 || loopCount == 0)
                    {
                        currentPlayer.setLoopCount(-1);
                    }
                    else
                    {
                        currentPlayer.setLoopCount(loopCount);
                    }
                }
                currentPlayer.start();
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }

    /** Stop playback or close the player based on parameter. */
    public static void stopPlayer(int mode)
    {
        if (currentPlayer == null)
        {
            return;
        }
        try
        {
            // Mode 0 closes the player for good, so startPlayer or resumePlayer need a new
            // playSound first.
            if (mode == 0)
            {
                currentPlayer.close();
            }
            else
            {
                currentPlayer.stop();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /** Resume playback when a paused track should continue. */
    public static void resumePlayer()
    {
        if (currentPlayer == null)
        {
            return;
        }
        try
        {
            currentPlayer.start();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /** Preload and initialize all click and effect players. */
    public static void loadSounds()
    {
        try
        {
            clickPlayers = new Player[3];
            effectPlayers = new Player[6];
            for (int i = 0; i < 3; i++)
            {
                // All three click players load the same file so a click can start while an earlier
                // one is still playing.
                InputStream stream = StreamReader.openResource("/SE_1.wav");
                clickPlayers[i] = Manager.createPlayer(stream, "audio/x-wav");
                clickPlayers[i].realize();
                clickPlayers[i].setLoopCount(1);
                clickPlayers[i].prefetch();
                stream.close();
            }
            for (int i = 0; i < 6; i++)
            {
                // The arrays were just recreated, so every slot is null and each one is loaded
                // again.
                if (effectPlayers[i] == null)
                {
                    InputStream stream = StreamReader.openResource("/SE_" + (i + 1) + ".wav");
                    effectPlayers[i] = Manager.createPlayer(stream, "audio/x-wav");
                    effectPlayers[i].realize();
                    effectPlayers[i].setLoopCount(1);
                    effectPlayers[i].prefetch();
                    stream.close();
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /** Play an effect by index 1..5, or round-robin clicks for id 0. */
    public static void playEffect(int effectId)
    {
        if (!GameCore.sfxEnabled)
        {
            return;
        }
        try
        {
            if (effectId == 0)
            {
                // UI click: rotate through a pool so clicks can overlap.
                if (clickPlayers[clickIndex].getState() != Player.STARTED)
                {
                    clickPlayers[clickIndex].start();
                    clickIndex++;
                    if (clickIndex >= 3)
                    {
                        clickIndex = 0;
                    }
                }
            }
            else if (effectPlayers[effectId].getState() != Player.STARTED)
            {
                effectPlayers[effectId].start();
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /** Infer MIME type from file extension for Manager.createPlayer. */
    private static String getMimeType(String fileName)
    {
        if (fileName.endsWith("amr"))
        {
            return "audio/amr";
        }
        if (fileName.endsWith("mid"))
        {
            return "audio/midi";
        }
        if (fileName.endsWith("wav"))
        {
            return "audio/x-wav";
        }
        if (fileName.endsWith("aac"))
        {
            // An unknown extension gives an empty MIME type, which is passed to createPlayer as
            // is.
            return "audio/3gp";
        }
        return "";
    }
}
