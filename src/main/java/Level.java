/*
 * Builds the playing field from one level file. It sets up the grid of tiles, the paths as packed
 * int arrays in GameEngine.paths, the player, and every entity. Entities are kept in a Vector.
 * Each frame update runs the active ones in list order, and draw sorts them by layer and depth.
 * Both loops work on a copy of the list, so entities can add or remove others while it runs.
 * tileAt answers the tile queries, treating the left and right sides as walls and the space above
 * and below as empty.
 */
import java.util.Vector;

/**
 * The loaded level, read from the text resource /levels/LAYOUT.txt: the 14-number layout row, the tiles
 * (20-pixel cells, each row run-length coded as count and kind pairs: 0 empty, 1 solid, 2 special),
 * the paths (flags, segment count, points in pixels, segment flags, tag) and the entities
 * (id, type, sprite, x, y, layer, group, collision mode, parameter count, parameters).
 */
final class Level {
    static Level current;
    static boolean followPlayer;
    static boolean launchersMuted;
    int cameraX;
    int cameraY;
    int levelIndex;
    int columns;
    int rows;
    byte[] tiles;
    Vector entities = new Vector();

    Level(int layout) {
        // current is set first, so code run by the constructors below already finds this level.
        current = this;
        levelIndex = layout;
        int[] data = Sprite.readNumbers("/levels/" + layout + ".txt");
        int p = 0;
        int[] row = new int[14];
        System.arraycopy(data, 0, row, 0, 14);
        // The layout row is stored so that Actor.levelTopOffset can read it.
        Actor.levelLayouts[layout] = row;
        p += 14;
        columns = row[0];
        rows = row[1];
        tiles = new byte[columns * rows];
        // Each pair repeats a kind count times until the grid is full: "3 1 2 0" gives 1, 1, 1, 0,
        // 0.
        for (int cell = 0; cell < tiles.length; p += 2) {
            for (int n = 0; n < data[p]; n++) {
                tiles[cell++] = (byte) data[p + 1];
            }
        }
        GameEngine.pathCount = data[p++];
        // Each path array holds [0] flags, [1] segments, [2-5] min x, min y, max x, max y, then
        // segments + 1 points from index 6. The segment lengths follow at 8 + 2 × segments, the
        // segment flags at 8 + 3 × segments, and the tag comes last.
        for (int path = 0; path < GameEngine.pathCount; path++) {
            int segments = data[p + 1];
            int[] values = new int[4 * segments + 9];
            values[0] = data[p];
            values[1] = segments;
            values[2] = values[3] = Integer.MAX_VALUE;
            values[4] = values[5] = Integer.MIN_VALUE;
            p += 2;
            for (int point = 0; point <= segments; point++) {
                int px = data[p++] << 8;
                int py = data[p++] << 8;
                values[6 + 2 * point] = px;
                values[7 + 2 * point] = py;
                values[2] = Math.min(values[2], px);
                values[3] = Math.min(values[3], py);
                values[4] = Math.max(values[4], px);
                values[5] = Math.max(values[5], py);
            }
            for (int segment = 0; segment < segments; segment++) {
                // - binds tighter than >>, so the difference is taken in fixed point and then
                // turned into pixels. A step of (30, 40) pixels stores a length of 50, or 12800.
                int dx = values[8 + 2 * segment] - values[6 + 2 * segment] >> 8;
                int dy = values[9 + 2 * segment] - values[7 + 2 * segment] >> 8;
                values[8 + 2 * segments + segment] = (int) Math.sqrt(dx * dx + dy * dy) << 8;
                values[8 + 3 * segments + segment] = data[p++];
            }
            values[values.length - 1] = data[p++];
            GameEngine.paths[path] = values;
        }
        // The player is made before the probe and the other entities.
        new Effects(this, row[2], row[3]);
        GameEngine.probe = new GameEngine(this);
        int count = data[p++];
        for (int n = 0; n < count; n++) {
            int id = data[p];
            int type = data[p + 1];
            int spriteId = data[p + 2];
            int x = data[p + 3];
            int y = data[p + 4];
            int layer = data[p + 5];
            // An entity record is 9 header numbers followed by its parameters, which is why p
            // moves on by 9 plus the count.
            short[] params = new short[data[p + 8]];
            for (int i = 0; i < params.length; i++) {
                params[i] = (short) data[p + 9 + i];
            }
            // Ring entries with 5 parameters become a group. currentGroup is set first so that
            // spawnGroup can read it.
            if (type == 65543 && params.length == 5) {
                GameScreen.currentGroup = data[p + 6];
                GameEngine.spawnGroup(this, type, spriteId, layer, x, y, params);
            } else {
                GameEngine entity = new GameEngine(this, type, spriteId, x, y, params);
                entity.id = id;
                // The file's collision mode is ORed into whatever the constructor set.
                entity.collisionMode |= data[p + 7];
                entity.setLayer(layer);
                entity.updateBounds();
                if (type == 55) {
                    GameEngine.boss = entity;
                }
            }
            p += 9 + params.length;
        }
    }

    int tileAt(int column, int row) {
        // Beyond the side columns counts as solid. Above or below the grid is empty.
        if (column < 0 || column >= columns) {
            return 1;
        }
        if (row < 0 || row >= rows) {
            return 0;
        }
        return tiles[row * columns + column];
    }

    void add(GameEngine entity) {
        entities.addElement(entity);
    }

    void remove(GameEngine entity) {
        entities.removeElement(entity);
    }

    void removeById(int id) {
        remove(findById(id));
    }

    GameEngine findById(int id) {
        for (int i = 0; i < entities.size(); i++) {
            GameEngine entity = (GameEngine) entities.elementAt(i);
            if (entity.id == id) {
                return entity;
            }
        }
        return null;
    }

    boolean isPaused() {
        return BaseScreen.paused;
    }

    /** Whether the entity takes part this frame: switched on (or spawned) and inside the active area or the view. */
    static boolean isUpdatable(GameEngine entity) {
        return (entity.renderFlags & 0x40200000) != 0 && (entity.activityFlags & 3) != 0;
    }

    /** Updates and animates every entity that checkActive keeps; the player comes first. */
    void update() {
        // The loop works on a copy, so entities added during it wait until the next frame, and the
        // contains check skips any removed earlier in this frame.
        GameEngine[] list = snapshot();
        for (int i = 0; i < list.length; i++) {
            if (entities.contains(list[i]) && list[i].checkActive()) {
                list[i].update();
                list[i].animate(BaseCanvas.frameTime);
            }
        }
    }

    /** Draws the entities by depth, those on a front layer (flag 4194304) last. */
    void draw() {
        GameEngine[] list = snapshot();
        // An insertion sort keeps entities of equal order in list order, which keeps the drawing
        // stable from frame to frame.
        for (int i = 1; i < list.length; i++) {
            GameEngine entity = list[i];
            int j = i;
            for (; j > 0 && drawOrder(list[j - 1]) > drawOrder(entity); j--) {
                list[j] = list[j - 1];
            }
            list[j] = entity;
        }
        for (int i = 0; i < list.length; i++) {
            // Only entities with activity bit 2 are drawn.
            if ((list[i].activityFlags & 2) != 0) {
                list[i].draw();
            }
        }
    }

    private static long drawOrder(GameEngine entity) {
        // The front-layer flag adds 2^32, which puts those entities after every int depth.
        return (entity.hasFlag(4194304) ? 1L << 32 : 0) + entity.getDepth();
    }

    private GameEngine[] snapshot() {
        GameEngine[] list = new GameEngine[entities.size()];
        entities.copyInto(list);
        return list;
    }
}
