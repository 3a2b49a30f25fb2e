/*
 * Draws single frames from a horizontal strip sprite: it clips to one frame-sized rectangle and
 * shifts the whole sheet left so the wanted frame lands in the clip, with optional rotation about
 * the frame centre. Frame sizes are stored unscaled and multiplied by the sheet's current scale on
 * every query and draw. Mirroring reverses the frame order and briefly flips the shared sheet's
 * own mirrored flag, which drawFrame puts back before returning.
 */
package game;

import com.fenbebex.kingoflands.GameController;
import libs.framework.Painter;
import libs.framework.Sprite;

/**
 * Horizontal strip of frameCount frames inside one sprite, each frameWidth wide and as high as the
 * sheet (frameHeight), in unscaled pixels.
 */
final public class Animation {

    /**
     * Rotation passed to the painter about the frame centre in drawFrame. drawFrame resets
     * rotation to 0 afterwards.
     */
    int angle;
    private int frameHeight;
    private int frameWidth;
    public int frameCount;
    public Sprite sheet;

    /**
     * Scaled width of the whole strip. For example, 4 frames of 64 at scaleX 1.5 give 384.
     */
    public final float getTotalWidth() {

        return (frameWidth * frameCount) * sheet.getScaleX();
    }
    public final float getFrameWidth() {

        return (frameWidth * 1) * sheet.getScaleX();
    }

    public final float getFrameHeight() {
        return frameHeight * sheet.getScaleY();
    }

    public Animation(){
    }

    public final void setAngle(int angle) {
        this.angle = angle;
    }

    /**
     * Integer division drops a trailing partial frame, so a 200-wide sheet with tileWidth 64 gives
     * 3 frames. A tileWidth of 0 throws ArithmeticException. With a null sheet the animation has
     * one frame and no sheet, so drawFrame draws nothing, and the size getters and drawCell need a
     * sheet.
     */
    public Animation(Sprite sheet, int tileWidth, int tileHeight) {
        if (sheet != null) {
            this.sheet = sheet;
            frameHeight = sheet.getHeight();
            frameWidth = tileWidth;

            frameCount = sheet.getWidth() / tileWidth;
        } else {

            frameHeight = tileHeight - 1;
            frameWidth = tileWidth;
            frameCount = 1;
        }
    }
     public static int minPan =  -90;
     public static int maxPan =  90;
     public static int maxTilt = 90;
     public static int minTilt = -90;
     /**
      * Tile width and height used by the single-argument constructor.
      */
     public static int defaultFrameSize = 64;
        /**
         * When set, drawFrame counts frames from the other end and inverts the sheet's mirrored
         * flag for that draw.
         */
        boolean mirrored;
    public Animation(Sprite sheet) {

        int tileWidth = defaultFrameSize;
        int tileHeight = defaultFrameSize;
        if (sheet != null) {
            this.sheet = sheet;
            frameHeight = sheet.getHeight();
            frameWidth = tileWidth;

            frameCount = sheet.getWidth() / tileWidth;
        } else {

            frameHeight = tileHeight - 1;
            frameWidth = tileWidth;
            frameCount = 1;
        }

    }
    public final Sprite getSheet() {
        return sheet;
    }

    /**
     * The last argument is the frame's scaled offset in the strip, truncated to int. For example,
     * frame 2 with width 64 at scaleX 1.5 gives 192.
     */
    public final void drawCell(Painter g, int x, int y, int frame) {

        g.drawBitmapClipped(sheet, x, y,
                (int) (frameWidth * sheet.getScaleX()),
                (int) (frameHeight * sheet.getScaleY()),
                (int) (frame * frameWidth * sheet.getScaleX()));

    }
    /**
     * Everything except angle is copied, and the sheet is shared by reference.
     */
    public final void copyFrom(Animation other) {
        if (other != null) {

            frameHeight = other.frameHeight;
            frameWidth = other.frameWidth;
            frameCount = other.frameCount;
            sheet = other.sheet;
            mirrored = other.mirrored;
        }
    }
    public final void drawFrame(Painter g, float x, float y, int index) {
        int totalFrames = frameCount;
        // Indices at or above the frame count wrap. With 4 frames, index 6 becomes 2 and index 4
        // becomes 0.
        if (index >= totalFrames) {
            if(totalFrames > 0){

                index = index % totalFrames;
            }
        }
        if (sheet != null) {
            float scaledWidth = getFrameWidth();
            float scaledHeight = getFrameHeight();

            // With frames present this computes (frameCount * index) / totalFrames, and because
            // totalFrames equals frameCount it gives the wrapped index back.
            int frame = 0;

            if(totalFrames != 0){
                frame = (frameCount * index) / totalFrames;
            }
            // Publishes the frame rectangle to the controller before drawing.
            GameController.getInstance().setBounds(x, y, (int) (scaledWidth), (int) (scaledHeight));
            // saveState pairs with restoreState at the end, so the clip narrowing below does not
            // leak to later drawing.
            g.saveState();

            g.intersectClipRect(x, y, (int) (scaledWidth), (int) (scaledHeight));
            boolean mirror = sheet.mirrored;
            if (mirrored) {
                // Reverses the frame index. With 4 frames, frame 1 becomes 2.
                frame = totalFrames - frame - 1;
            }
            // The flag is inverted relative to its current value and restored after drawing, so
            // other users of the same sheet see it unchanged.
            boolean wasMirrored = sheet.mirrored;
            if (mirrored) {
                if (mirror == true) {
                    mirror = false;
                } else {
                    mirror = true;
                }
            }
            sheet.mirrored = mirror;

               g.setRotation(angle,
               (int)(getFrameWidth()/2 + x),
               (int)(getFrameHeight()/2 + y));
                g.useDefaultPaint();
            // Shift the strip left so the wanted frame lands in the clip
            g.drawBitmapAligned(sheet,
                    (x - (frame * scaledWidth)),
                    (y),
                    0);
            g.setRotation(0, 0, 0);
            sheet.mirrored = (wasMirrored);
            g.restoreState();
        }
    }
}
