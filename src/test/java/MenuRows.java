/** Moves the main menu's cursor (keys 3 and 4) to a row and selects it (key 5). */
final class MenuRows {
    private MenuRows() {
    }

    /** moves counts the rows shown: without a save the continue row is skipped. */
    static void select(int moves) {
        for (int i = 0; i < moves; i++) {
            GameHarness.waitFor(() -> Angles.hintSprite.getAnimation() == 12, 3000);
            GameHarness.press(GameHarness.RIGHT);
        }
        GameHarness.waitFor(() -> Angles.hintSprite.getAnimation() == 12, 3000);
        GameHarness.press(GameHarness.FIRE);
    }
}
