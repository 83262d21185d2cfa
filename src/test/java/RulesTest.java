/*
 * Checks smaller rules directly: sprite box maths, text wrapping, the angle and random helpers,
 * level 0's path and tile data, key bits, dormant entities and the level numbering of the four
 * worlds. startStepping supplies the loaded sprites and level.
 */
import javax.microedition.lcdui.Canvas;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** The rules the jobs rest on: sprite boxes and text, angles, the level's paths and tiles, keys, and the worlds. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startStepping();
    }

    @Test
    public void spriteBoxesMirrorWithFlagOneAndFrameBoxesAreSizes() {
        Sprite player = GameScreen.sprites[0];
        int[] box = new int[4];
        // Frame 10 at (100, 50) spans -8 to 16 around x and rises 28 from y; flag 1 mirrors it to
        // -16 to 8, so 84 to 108, and getFrameBox gives those offsets, -16 and -28, then width 24
        // and height 28.
        player.getCollisionBox(box, 10, 0, 100, 50, 0);
        assertArrayEquals(new int[]{92, 22, 116, 50}, box);
        player.getCollisionBox(box, 10, 0, 100, 50, 1);
        assertArrayEquals(new int[]{84, 22, 108, 50}, box);
        player.getFrameBox(10, 0, 0, box, 1);
        assertArrayEquals(new int[]{-16, -28, 24, 28}, box);
        Sprite rings = GameScreen.sprites[6];
        assertEquals("formation 2 of animation 7", 9, rings.frameIndexOf(7, 2));
        assertEquals(rings.partModule(8, 0), rings.partModule(9, 0));
        assertEquals(4, rings.frameCount(7));
    }

    @Test
    public void wrapTextBreaksAtNewLinesAndAtTheLastSpaceThatFits() {
        Sprite font = GameScreen.sprites[14];
        String text = "one two three\n\nfour";
        // The result holds the line count, then each line's start: "one two three", the empty line
        // and "four" start at 0, 14 and 15.
        short[] lines = font.wrapText(text, 1000, false);
        assertEquals(3, lines[0]);
        assertEquals(0, lines[1]);
        assertEquals(14, lines[2]);
        assertEquals(15, lines[3]);
        int width = javax.microedition.lcdui.Font.getDefaultFont().stringWidth("one two");
        // A width that just fits "one two" breaks at the space before "three", giving four lines;
        // "three" runs from start 8 to one before the next start 14, leaving out the newline.
        lines = font.wrapText(text, width, false);
        assertEquals(4, lines[0]);
        assertEquals("three", text.substring(lines[2], lines[3] - 1));
    }

    @Test
    public void angleOfInvertsSineAndCosineInEveryQuadrant() {
        int[][] vectors = {{3, 4}, {-3, 4}, {-3, -4}, {3, -4}, {0, 1}, {1, 0}};
        for (int i = 0; i < vectors.length; i++) {
            // For (3, 4) times 100 the length is 5, so sin(angle) must be near 256 * 3 / 5 = 153
            // and sin(quarterTurn - angle), the cosine, near 204, within 3.
            int angle = BaseCanvas.angleOf(vectors[i][0] * 100, vectors[i][1] * 100);
            int length = (int) Math.sqrt(vectors[i][0] * vectors[i][0] + vectors[i][1] * vectors[i][1]);
            assertEquals(256 * vectors[i][0] / length, BaseCanvas.sin(angle), 3);
            assertEquals(256 * vectors[i][1] / length, BaseCanvas.sin(BaseCanvas.quarterTurn - angle), 3);
        }
        boolean low = false;
        boolean high = false;
        // 200 draws over eleven values should hit both ends, showing that the range includes -5
        // and 5.
        for (int i = 0; i < 200; i++) {
            int value = BaseCanvas.randomRange(-5, 5);
            assertTrue(value >= -5 && value <= 5);
            low |= value == -5;
            high |= value == 5;
        }
        assertTrue(low && high);
    }

    @Test
    public void theLevelBoxesAndMeasuresItsPathsAndWallsItsSides() {
        Game.load(0);
        int[] loop = GameEngine.paths[0];
        assertEquals(1, GameEngine.pathCount);
        assertArrayEquals(new int[]{900 << 8, 119 << 8, 1020 << 8, 239 << 8}, new int[]{loop[2], loop[3], loop[4], loop[5]});
        GameEngine.loadSegment(0, 1);
        assertEquals(1000 << 8, GameEngine.segEndX);
        assertEquals(219 << 8, GameEngine.segEndY);
        assertEquals(60 << 8, loop[6 + 2 * 11]);
        assertEquals(0x100, GameEngine.segmentFlags(0, 9));
        // Columns past either side read as 1 and the row above as 0; column 24 of row 10 is a
        // wall, column 23 is not.
        assertEquals(1, GameScreen.tileAt(-1, 5));
        assertEquals(1, GameScreen.tileAt(250, 5));
        assertEquals(0, GameScreen.tileAt(5, -1));
        assertEquals(1, GameScreen.tileAt(24, 10));
        assertEquals(0, GameScreen.tileAt(23, 10));
    }

    @Test
    public void aTallEntityMovingSidewaysScansTheSevenRowsThatTileHitsHolds() {
        Game.load(0);
        GameEngine tall = new GameEngine(Level.current, 65543, 6, 470, 160, new short[]{0, 3, 20});
        tall.attributes = 123;
        tall.setFlags(33554432);
        tall.setAnimation(3, 0);
        int[] box = {-5 << 8, -80 << 8, 5 << 8, 79 << 8};
        // The bounds are written straight into the array, 160 pixels tall in fixed point, and
        // velocityX 5 << 8 moves the entity once in animate(1).
        System.arraycopy(box, 0, tall.bounds, 0, 4);
        tall.velocityX = 5 << 8;
        tall.animate(1);
        assertEquals("seven of its eight rows, one of them wall", 0x17, tall.tileHits[0][0]);
    }

    @Test
    public void aDormantEntityTakesNoPartUntilSwitchedOn() {
        Game.load(0);
        GameEngine ring = Game.entity(30);
        Game.put(2700, 239);
        // setX skips put's two frames and lands past 2520, where StageTest shows a trigger
        // switching ring 30 on, so the ring stays in state 1 and gives nothing until activate.
        Game.player().setX(2560 << 8);
        Game.frames(3);
        assertEquals(0, Game.player().params[5]);
        assertEquals(1, ring.state);
        ring.activate();
        Game.frames(3);
        assertEquals(1, Game.player().params[5]);
    }

    @Test
    public void keysMapToTheirBitsAndPressesLastUntilCleared() {
        Game.press(Canvas.KEY_NUM5);
        // KEY_NUM5, which Game.JUMP also sends, sets bit 5, the bit of Effects.JUMP; true asks
        // whether it is held now, false whether it was pressed since the last clearKeys.
        assertTrue(GameScreen.isKeyPressed(1 << 5, true));
        Game.release(Canvas.KEY_NUM5);
        assertFalse(GameScreen.isKeyPressed(Effects.JUMP, true));
        assertTrue("pressed since the last clearKeys", GameScreen.isKeyPressed(Effects.JUMP, false));
        GameScreen.clearKeys();
        assertFalse(GameScreen.isKeyPressed(Effects.JUMP, false));
        int[][] keys = {{Canvas.KEY_STAR, 10}, {Canvas.KEY_POUND, 11}, {Game.screen.getKeyCode(Canvas.UP), 12},
                {Game.screen.getKeyCode(Canvas.DOWN), 13}, {Game.screen.getKeyCode(Canvas.FIRE), 14},
                {Game.screen.getKeyCode(Canvas.LEFT), 15}, {Game.screen.getKeyCode(Canvas.RIGHT), 16}};
        for (int i = 0; i < keys.length; i++) {
            Game.press(keys[i][0]);
            assertTrue(GameScreen.isKeyPressed(1 << keys[i][1], true));
            Game.release(keys[i][0]);
        }
        // No press is left behind for later tests.
        GameScreen.clearKeys();
    }

    @Test
    public void fourWorldsOfSevenLevelsEachEndingWithABoss() {
        // The world is level / 7: level 13 is world 1, ice, and as 7 + 6 also its arena; levels 7k
        // + 3 are armoured.
        for (int level = 0; level < 28; level++) {
            assertEquals(level == 6 || level == 13 || level == 20 || level == 27, GameScreen.isArenaLevel(level));
            assertEquals(level == 3 || level == 10 || level == 17 || level == 24, GameScreen.isArmoredLevel(level));
            assertEquals(!GameScreen.isArenaLevel(level), GameScreen.tracksCollectibles(level));
            boolean[] worlds = {GameScreen.isJungleLevel(level), GameScreen.isIceLevel(level), GameScreen.isSkyLevel(level), GameScreen.isCaveLevel(level)};
            for (int world = 0; world < 4; world++) {
                assertEquals(world == level / 7, worlds[world]);
            }
        }
    }
}
