import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * MIDI Player.  Class is capable of playing MIDI sequences.
 */
public final class MidiPlayer
{
    /** Current player object. */
    private static Player currentPlayer = null;

    /** Object used for synchronization between stop method and play. */
    public static final Object lock = new Object();

    /** While set, Animator prints the name of each script opcode it runs. */
    public static boolean traceAnimation = false;

    /**
     * Creates a player object for MIDI file.
     */
    public static final Player createPlayer(int res)
    {
        // Valid resource index boundaries.
        if ((res > 3) || (res < 1))
        {
            // Only resources 1 to 3 exist as "/1.mid" to "/3.mid".
            return null;
        }

        // p stays null if createPlayer itself throws, so the close in the catch block can throw a
        // NullPointerException, which the inner catch swallows.
        Player p = null;
        try
        {
            // Create MIDI player.
            p = Manager.createPlayer("".getClass().getResourceAsStream("/" + res + ".mid"), "audio/midi");

            // The player is created but not yet realized when this message is printed.
            System.out.println("Success");

            // Realize player.
            p.realize();

            // The returned player is realized but not started.
            return p;
        }
        catch (Exception x)
        {
            // Any failure returns null, and play treats null as "no music".
            System.out.println("Failure");

            // Attempt to close.
            try
            {
                // Frees a player that was created but could not be realized.
                p.close();
            }
            catch (Exception e)
            {
                // Closing error.
            }

            // Callers must check for null.
            return null;
        }
    }

    /**
     * Create and play MIDI sequence.
     *
     * @param    res     MIDI resource index.
     * @param    loop    Whether or not to play sequence as loop.
     */
    public static final void play(int res, boolean loop)
    {
        // Valid resource index boundaries.
        if ((res > 3) || (res < 1))
        {
            // Out-of-range indexes return before stop, so the current music keeps playing.
            return;
        }

        // Synchronize stop action with play action.
        synchronized (MidiPlayer.lock)
        {
            // Stop current player.
            MidiPlayer.stop();

            // Create MIDI player using data.
            MidiPlayer.currentPlayer = MidiPlayer.createPlayer(res);

            // Check for possible player creation problems.
            if (MidiPlayer.currentPlayer == null)
            {
                // Could not create MIDI player.
                return;
            }

            // The lock is still held here, and stop takes the same lock again; Java locks are
            // reentrant, so this does not deadlock.
            try
            {
                // Set as loop if specified.
                if (loop == true)
                {
                    // A loop count of -1 repeats forever until stop.
                    MidiPlayer.currentPlayer.setLoopCount(-1);
                }

                // Play music.
                MidiPlayer.currentPlayer.start();
            }
            catch (Exception e)
            {
                // Stop any activity and deallocate.
                MidiPlayer.stop();
            }
        }
    }

    /**
     * Stop any music that is currently playing.
     */
    public static final void stop()
    {
        // Stop any currently playing MIDI sequences.
        if (MidiPlayer.currentPlayer != null)
        {
            // Synchronize termination.
            synchronized (MidiPlayer.lock)
            {
                // Stop player.
                try
                {
                    // Each step has its own try block so a failure in one still lets deallocate
                    // and close run.
                    MidiPlayer.currentPlayer.stop();
                }
                catch (Exception e)
                {
                    // Error stopping player.
                }

                // Deallocate player.
                try
                {
                    // Deallocating releases resources before the final close.
                    MidiPlayer.currentPlayer.deallocate();
                }
                catch (Exception e)
                {
                    // Error deallocating player.
                }

                // Attempt to close midi player.
                try
                {
                    // After close the player cannot be used again; play always creates a new one.
                    MidiPlayer.currentPlayer.close();
                }
                catch (Exception e)
                {
                    // Closing error.
                }

                // Clearing the field lets the null check at the top skip later calls.
                MidiPlayer.currentPlayer = null;
            }
        }
    }
}
