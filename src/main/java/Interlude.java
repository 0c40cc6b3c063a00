/** Stage 15, which nothing sets: hands on to the menu stage. */
public final class Interlude {

    public static void update() {
        // This hands on at once, on the first update of stage 15.
        GameState.stage = 16;
    }
}
