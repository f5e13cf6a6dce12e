// Stand-in for the phone platform's game-centre and payment service, which cannot be had here.
// It shows one fixed local user: id and area from the settings platform.user and platform.area,
// scores from the game's own level and save slots. Each purchase opens a page session (UI level
// 27) that the fire, left or right soft key ends, and every purchase answers unpaid; only a test
// in this package may set `paid`. The game-centre address is the setting platform.gamecenter,
// by default this machine.
package Engine.Tools.J2me;

import Engine.Game.GameCore;
import Engine.Game.Key.KeyState;
import Engine.Tools.EventActions;

public final class Platform
{
    /** The one service; the callers reach it under the names below. */
    public static final Platform instance = new Platform();
    public static final Platform session = instance;
    public static final Platform stream = instance;
    public static final Platform sdk = instance;
    public static final Platform platformInfo = instance;

    /** Set by a test only: the next purchase answers paid. */
    static boolean paid;

    /** Set by the ranking page when its text has been scrolled to the end. */
    public boolean scrollEnd;

    /** The open purchase (0 unlock, 1 revive, 2 crystals), or -1 when no page is open. */
    private int purchase = -1;

    private Platform()
    {
    }

    /** Purchase 0: the unlock of event action 54. */
    public void writeByte(byte id)
    {
        open(id);
    }

    /** Purchase 1: reviving after death. */
    public void reset(byte id)
    {
        open(id);
    }

    /** Purchase 2: crystals when the special shop runs short. */
    public void showPage(byte id)
    {
        open(id);
    }

    private void open(byte id)
    {
        purchase = id;
    }

    /**
     * Polled each frame by the page. Fire or a soft key ends the session and hands the answer to
     * the purchase's result action.
     */
    public boolean isActive()
    {
        if (purchase < 0)
        {
            return false;
        }
        // Each caller opens the page with GameMap.changeLevel, which clears the keys, so the key
        // that made the purchase does not end it.
        if (KeyState.isFirePressed() || KeyState.isSelectPressed())
        {
            int id = purchase;
            boolean answer = paid;
            purchase = -1;
            paid = false;
            switch (id)
            {
                case 0:
                    EventActions.applyEvent(answer);
                    break;
                case 1:
                    EventActions.fadeOutTransition(answer);
                    break;
                case 2:
                    EventActions.addBonusTime(answer);
                    break;
            }
            return false;
        }
        return true;
    }

    public String getGameCenterUrl()
    {
        return setting("platform.gamecenter", "http://localhost/");
    }

    /** The phone's series, as the device names its platform. */
    public String getTerm()
    {
        return setting("microedition.platform", "");
    }

    public static String getUserId()
    {
        return setting("platform.user", "local");
    }

    public static String getArea()
    {
        return setting("platform.area", "local");
    }

    /** The level of the character in play. */
    public static String getScore()
    {
        return String.valueOf(GameCore.currentPanel == null ? 0 : GameCore.currentPanel.getValue(8));
    }

    /** The highest level among the play and the save slots. */
    public static String getTopScore()
    {
        int top = Integer.parseInt(getScore());
        for (int i = 0; i < GameCore.saveSlots.length; i++)
        {
            top = Math.max(top, GameCore.saveSlots[i][0]);
        }
        return String.valueOf(top);
    }

    /** The local user's own line, and on a purchase page that the service answers unpaid. */
    public static String getRankingText()
    {
        String text = "1. " + getUserId() + "  " + getTopScore();
        if (instance.purchase >= 0)
        {
            text += "|计费服务不可用，未付费。";
        }
        return text;
    }

    // The one-argument getProperty: MicroEmulator redirects it to the MIDlet's properties, and has
    // no such redirection for the two-argument form.
    private static String setting(String key, String fallback)
    {
        String value = System.getProperty(key);
        return value == null ? fallback : value;
    }
}
