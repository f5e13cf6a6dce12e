package Engine.Tools;

import Engine.Game.Camera.CameraEffects;
import Engine.Game.Event.EventPlayer;
import Engine.Game.GameCore;

import Game.LoadingScene;

// Centralized helper actions triggered by scenario events.
public final class EventActions
{
    // Pending event value and index used to update EventPlayer flags.
    public static byte eventValue = -1;
    public static short eventIndex = -1;

    /** Utility class; no instances. */
    private EventActions()
    {
    }

    /**
     * Apply a queued event update by writing into EventPlayer flags, then hide slot.
     */
    public static void applyEvent(boolean shouldTrigger)
    {
        if (shouldTrigger)
        {
            // An index of -1 means no flag update is pending, but slot 0 is still hidden.
            if (eventIndex != -1)
            {
                EventPlayer.flags[eventIndex] = eventValue;
            }
            LoadingScene.saveGame(0);
        }
    }

    /**
     * When confirmed, update the current panel and hide the current slot;
     * otherwise request state 40 and start a fade to black.
     */
    public static void fadeOutTransition(boolean useLoadTransition)
    {
        if (useLoadTransition)
        {
            LoadingScene.currentPanel.resetHealth();
            LoadingScene.currentPanel.goldCoins += 1000;
            LoadingScene.currentPanel.setInvulnTimer(300);
            // Save the position and temporarily clear it.
            int maskBefore = LoadingScene.currentPanel.xPos;
            int maskAfter = LoadingScene.currentPanel.yPos;
            LoadingScene.currentPanel.xPos = -1;
            LoadingScene.currentPanel.yPos = -1;
            LoadingScene.saveGame(LoadingScene.currentSaveSlot);
            // Restore the position after hiding.
            LoadingScene.currentPanel.xPos = maskBefore;
            LoadingScene.currentPanel.yPos = maskAfter;
            return;
        }
        LoadingScene.requestState(40);
        LoadingScene.returnState = 40;
        // -16777216 is 0xFF000000, opaque black, for the 24-step fade.
        CameraEffects.startFade(-16777216, 24, true);
    }

    /**
     * When confirmed, raise the panel's gems and hide the current slot, then slot 0.
     */
    public static void addBonusTime(boolean addTime)
    {
        if (addTime)
        {
            LoadingScene.currentPanel.gems += 2000;
            // Slot 0 is hidden after the current slot, so both are hidden even when the current
            // slot is 0.
            LoadingScene.saveGame(GameCore.currentSaveSlot);
            LoadingScene.saveGame(0);
        }
    }
}
