/** A sprite instance: its animation, frame and frame timer, drawn at its screen position. */
public abstract class Actor {
    Sprite sprite;
    int animation = -1;
    int frame;
    int frameTimer;
    int renderFlags;
    int screenX;
    int screenY;
    /** One row per level layout, read by Level: [0] columns, [1] rows, [2] and [3] the start, [12] top and [13] left origin. */
    static int[][] levelLayouts = new int[2][];

    static int levelTopOffset(int layout) {
        return levelLayouts[layout][12];
    }

    int frameCount() {
        if (animation < 0) {
            return 0;
        }
        return sprite.frameCount(animation);
    }

    void setFrameIndex(int index) {
        frame = index;
    }

    /** The current animation frame's time in milliseconds. */
    int frameDuration() {
        return sprite.frameTime(animation, frame) * BaseCanvas.frameTime;
    }

    /** Draws the current frame; before its first animation an entity shows the first frame of animation 0. */
    void drawSprite() {
        sprite.drawFrame(BaseCanvas.graphics, Math.max(animation, 0), frame, screenX, screenY, renderFlags);
    }

    void setAnimation(int anim, int unused) {
        animation = anim;
    }
}
