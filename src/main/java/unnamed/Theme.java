/*
 * Shared theme constants that implementing classes, such as ImageScaler here, see unqualified: two
 * color tables, a line height, a table of named color strings and a table of named image
 * resources. All of them are computed once, when the interface is initialized, partly through
 * builders in the nested Init class. Consumers look entries up by the names in the first column of
 * each pair table.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public interface Theme {

    /**
     * Three color values, as built by initColorsPrimary.
     */
    int[] colorsPrimary = Init.initColorsPrimary();
    int[] colorsSecondary = Init.initColorsSecondary();
    /**
     * Height of the small, plain system font plus 4 pixels of spacing.
     */
    int lineHeight = Font.getFont(0, 0, 8).getHeight() + 4;
    Object[][] colorStrings = Init.initColorStrings();
    /**
     * Pairs of a theme key and its resource file, where each file name is the key, spelled as
     * written, with ".png" appended.
     */
    Object[][] imageNames = {{"HighlightImageForSelectedItemInListView", "HighlightImageForSelectedItemInListView.png"}, {"PopupNoteBackground", "PopupNoteBackground.png"}, {"WaitingAnimation", "WaitingAnimation.png"}, {"ListViewBackground", "ListViewBackground.png"}, {"OptionMenuBackground", "OptionMenuBackground.png"}, {"HighlightImageForSelectedItemsInOptionsMenu", "HighlightImageForSelectedItemsInOptionsMenu.png"}, {"BackButton", "BackButton.png"},
            {"RadionButtonDown", "RadionButtonDown.png"}, {"RadioButtonActive", "RadioButtonActive.png"}, {"PopupArrowUp", "PopupArrowUp.png"}, {
                    "PredictBubbleBackground", "PredictBubbleBackground.png"}, {"PredictBubbleMatchBackground",
            "PredictBubbleMatchBackground.png"}, {"PredictBubbleCornerUp", "PredictBubbleCornerUp.png"}, {
            "PredictBubbleCornerDown", "PredictBubbleCornerDown.png"}};

    /**
     * The builders sit in a nested class: the emulator's class loader rejects static methods in an
     * interface (IncompatibleClassChangeError when Theme loads).
     */
    final class Init {
    static int[] initColorsPrimary() {
        Integer.toString(3);
        int[] accentArray = new int[]{16777215, 4500019, 4500019, 4500019, 16777215};
        int[] bgArray = new int[]{4564039, 4564039, 4564039, 4564039, 4564039, 4564039, 4564039, 4564039, 4564039, 4564039, 3641666, 3641666, 3641666, 3641666, 3641666, 3641666, 3641666, 3641666, 3641666, 3641666};
        int[] gradientArray = new int[]{16777215, 14803682, 11974326, 8684676, 5723991, 3026478, 855309, 0};
        int[] featureArray = new int[]{4434227, 4433970, 4368177, 4302385, 4302128, 4236079, 4170286, 4104237, 4038188, 3906859, 3840810, 3774762, 3708713, 3642664, 3576871, 3510822, 3444773, 3378980, 3312931, 3247138, 3181346, 3115553, 3115296, 5873997};
        int[] accentArray2 = new int[]{4564039, 4564039, 4564039, 4564039, 3641666, 3641666, 3641666};

        // Only this three-element array is returned as colorsPrimary.
        return new int[]{16777215, 11513775, 1426106871};
    }

    static int[] initColorsSecondary() {
        int[] bgArray = new int[]{13421772, 13092807, 12566463, 12434877, 11908533, 11382189};

        // Ten color values, returned as colorsSecondary.
        return new int[]{14408667, 14671839, 14935011, 15263976, 15527148, 15790320, 16053492, 16316664, 16514043, 16777215};
    }

    static Object[][] initColorStrings() {
        int[] fontColors = new int[]{3178019, 6533462};
        int[] textColors = new int[]{16774595, 16774594, 16774336, 16774334, 16774332, 16774074, 16708536, 16708277, 16708275, 16708016, 16707757, 16707755, 16641960, 16641957, 16641698, 16641439, 16641437, 16641178, 16641175, 16575381, 16575379, 16575121, 16575119, 16575118};

        // Pairs of a theme key and a color written as a hexadecimal string with an "0x" prefix.
        return new Object[][]{{
                "ListViewHeaderFontColor", "0x04a8f5"}, {"FontColorForSelectedItemInListView", "0xffffff"}, {
                "HighlightColorForSelectedItemInListView", "0x04a8f5"}, {"PopupNoteTextColor", "0xffffff"}, {
                "PopupDimmingColor", "0x776655"}, {"ListViewStatusAreaFontColor", "0x776655"}, {
                "ListViewFontColor", "0xffffff"}, {"FontColorForSoftKeys", "0xf03573"}, {
                "FontColorOfOrdinaryOptionListItems", "0x000000"}, {"FontColorOfSelectedOptionListItem", "0xffffff"}};
    }
    }
}
