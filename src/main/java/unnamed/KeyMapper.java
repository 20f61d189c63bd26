package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Translates raw key codes into internal input codes.
 */
public final class KeyMapper {
    /**
     * Maps a raw key code to an internal input code.
     * 
     * @param aKeyCode Key code returned by some KeyListener.
     * @return Corresponding input code or 999 for unmapped keys.
     */
    public final int mapKeyCode(int aKeyCode) {
        // Positive key codes are passed on unchanged and read as game actions. That means codes
        // equal to Canvas.UP, LEFT, RIGHT, DOWN or FIRE map as those actions.
        int gameAction = 0;

        if (aKeyCode == 8) {
            return 1100;
        }

        if (aKeyCode == 10) {
            return 1029;
        }

        // negative key codes are translated through game actions first
        if (aKeyCode < 0) {
            try {
                // getGameAction throws IllegalArgumentException for codes it does not know; such
                // codes fall through to the soft-key checks.
                gameAction = ((Canvas) BrowserCanvas.getInstance()).getGameAction(aKeyCode);
            } catch (IllegalArgumentException e) {
                gameAction = 0;
            }
        } else {
            gameAction = aKeyCode;
        }

        // Soft-key codes are checked only when the code has no game action or maps to FIRE, so a
        // device action wins over these fixed codes.
        if (gameAction == 0 || gameAction == Canvas.FIRE) {
            if (aKeyCode == -6 || aKeyCode == -21
                    || aKeyCode == -23 || aKeyCode == -99 || aKeyCode == -1) {
                return 1099;
            }

            if (aKeyCode == -7 || aKeyCode == -22
                    || aKeyCode == -98 || aKeyCode == -4) {
                return 1100;
            }

            if (aKeyCode == -8) {
                return 1021;
            }
        }

        return mapGameCode(gameAction);
    }

    /**
     * Maps a game action or digit, star or pound key code to an input code.
     * 
     * @param aGameCode one of Canvas '.GAME_X' constants or a key code.
     * @return mapped input key or 999, if not mappable.
     */
    private int mapGameCode(int aGameCode) {
        // Codes 48 to 57 are the digit keys 0 to 9, 35 is # and 42 is *. Digit 0 maps after digit
        // 9.
        int key = 999;
        switch (aGameCode) {
        case Canvas.RIGHT:
            key = 1031;
            break;
        case Canvas.FIRE:
            key = 1029;
            break;
        case Canvas.LEFT:
            key = 1030;
            break;
        case Canvas.UP:
            key = 1032;
            break;
        case Canvas.DOWN:
            key = 1033;
            break;
        case 48:
            key = 1009;
            break;
        case 49:
            key = 1000;
            break;
        case 50:
            key = 1001;
            break;
        case 51:
            key = 1002;
            break;
        case 52:
            key = 1003;
            break;
        case 53:
            key = 1004;
            break;
        case 54:
            key = 1005;
            break;
        case 55:
            key = 1006;
            break;
        case 56:
            key = 1007;
            break;
        case 57:
            key = 1008;
            break;
        case 35:
            key = 1020;
            break;
        case 42:
            key = 1019;
            break;
        default:
            break;
        }
        return key;
    }
}
