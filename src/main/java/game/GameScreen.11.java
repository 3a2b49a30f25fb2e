package game;

import com.fenbebex.kingoflands.GameController;
import java.util.Vector;

// Battle screen: loads the battle sprites and decides what happens when a battle round ends.
public final class GameScreen extends MenuScreen {
    public GameController game;
    public Level level;
    public Point cameraPos;
    public TileMap board;
    public UnitSelector animator;
    public Vector<Unit> playerUnits;
    public int mode;
    protected Vector<Animation> baseFrames;
    protected Vector<Animation> frameCache;
    // on small displays a different subset of the optional images is skipped
    boolean compact;

    private void loadSprites() {
        // on first entry, allocate the base frame vector and a 40-entry cache
        if (baseFrames == null) {
            baseFrames = new Vector<>();
            frameCache = new Vector<>(40);
            frameCache.setSize(40);
        }
        libs.framework.DataStream file = game.resources.open(5017);
        // first short is the number of images in the block
        short count = file.readShort();
        compact = getDisplayHeight() < 1000;
        int[] sizes = new int[count];
        // read the stored size of each image entry
        for (int i = 0; i < count; i++) {
            // Every size is read before any image, so the whole size table must be consumed before
            // the image loop starts.
            sizes[i] = file.readInt();
        }

        // start with the shared scratch buffer
        byte[] scratchBuffer = game.dataBuffer;
        for (int i = 0; i < count; i++) {
            short anchorX = file.readShort();
            short anchorY = file.readShort();
            // subtract the four bytes of the two anchor shorts so only the image body is handed to the parser
            int imageLength = sizes[i] - 4;
            if (scratchBuffer.length < imageLength) {
                // grow only when the current scratch array is not big enough for this image
                scratchBuffer = new byte[imageLength + 4096];
            }
            boolean omitted;
            // Only images 5, 6, 7, 8, 10 and 11 can be skipped; all others always load. Compact
            // displays skip 6, 7 and 11, larger ones skip 5 and 10.
            if (i != 6 && i != 5 && i != 11 && i != 10 && i != 7 && i != 8) {
                omitted = false;
            } else if (this.compact) {
                omitted = i == 6 || i == 11 || i == 7;
            } else {
                omitted = i == 5 || i == 10 || i == 5;
            }
            if (!omitted) {
                file.readFully(scratchBuffer, 0, imageLength);
                // parse this one image and wrap it with its anchor
                libs.framework.Sprite sprite = libs.framework.Sprite.create(scratchBuffer, imageLength);
                Animation animation = new Animation(sprite, anchorX, anchorY);
                baseFrames.add(animation);
            } else {
                // skipped slots still record a null placeholder so later ids stay aligned with the file order
                file.skip(imageLength);
                baseFrames.add(null);
            }
        }
    }

    // Evaluates the battle progress: shows the result message, finishes the battle,
    // or returns the purchased units to the map and moves on.
    public final void checkBattleEnd() {
        // Integer division truncates: x = 45 with an offset of 120 gives 37.
        int percent = this.animator.x * 100 / this.level.offsets[this.level.currentSide];
        // && binds tighter than ||, so the message shows in mode 2 past 30 percent, or in any mode
        // once x equals the side's offset.
        if (this.mode == 2 && percent > 30 || this.animator.x == this.level.offsets[this.level.currentSide]) {
            showMessage(this.game.getString(712));
        } else if (this.animator.x >= 100) {
            finishBattle(5);
        } else {
            saveLayout();
            // In mode 2 nothing more happens after saving the layout.
            if (this.mode != 2) {
                this.board.mapState = 5;
                this.board.selection = null;
                refresh();
                // Each purchase is removed and re-added at its own position under the current id.
                for (int i = 0; i < this.animator.purchases.size(); i++) {
                    Unit unit = this.animator.purchases.elementAt(i);
                    removeUnit(unit);
                    this.playerUnits.removeElement(unit);
                    addUnit(unit.position.x, unit.position.y, -1, unit.kind, this.level.currentId, false);
                }
                // The list is cleared only after the loop so the indices stay valid while
                // iterating.
                this.animator.purchases.removeAllElements();
                updateTiles(this.level.currentId, false);
                updateHighlights(false);
                queueAction(2);
                setAction(21);
                return;
            }
        }
    }

}
