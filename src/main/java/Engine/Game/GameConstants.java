package Engine.Game;

/**
 * Constants shared by the classes that implement this interface and use them without a qualifier.
 */
public interface GameConstants {
    /**
     * Resource ids of the three entries of the download list (level 38), sent as "resId=" of the
     * download request (ScreenController.downloadSelectUpdate, index 0..2); these are placeholders.
     */
    String[] DOWNLOAD_IDS = {"1", "2", "3"};
}
