/*
 * Plays sprite animations for an actor. A SpriteSet model, loaded by name or given directly,
 * supplies an AnimationPlayer for each animation index and mirroring, and playFull swaps in a new
 * player only when the index, the mirroring or a restart flag calls for it. advance steps the
 * player each tick and, once it finishes, starts the next entry queued by queueFrame. unload drops
 * the model and player but keeps modelName for a later loadModel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class AnimatedActor extends Actor {

	public boolean looping = false;
    public String modelName = "";
    public SpriteSet model = null;
    public int currentAnim = -1;
    protected AnimationPlayer player = null;
    public int frameIndex = 0;
    public int loopCount = 0;
    public int stopFrame = -1;
    public boolean paused = false;
    public boolean mirrored = false;
    private Vector pendingFrames = new Vector();

    protected AnimatedActor(byte kind){
        super(kind);
    }

    public AnimatedActor(String path){
        super((byte)6);
        this.modelName = path;
    }

    public AnimatedActor(SpriteSet model){
        super((byte)6);
        this.model = model;
    }

    public final void setAnimation(int idx) {
        this.playFull(idx, 0, -1, this.mirrored, false);
    }

    public final void playAt(int idx, int lastFrame) {
        this.playFull(idx, 0, lastFrame, this.mirrored, false);
    }

    public final void playWith(int idx, int flags, int loopCount, boolean startAtEnd) {
        this.playFull(idx, flags, loopCount, startAtEnd, false);
    }

    /**
     * Keeps the current player when idx and mirroring match and restart is false, so calling this
     * every frame does not reset playback. On a switch, the second argument goes to setFrame and
     * the third to setLoopCount.
     */
    public final void playFull(int idx, int flags, int lastFrame, boolean mirrored, boolean restart) {

        if (this.model != null) {
            if (this.player == null || this.currentAnim != idx || this.player.isMirrored() != mirrored || restart) {
                this.currentAnim = idx;
                this.player = this.model.getSprite(idx, mirrored);
                if (this.player != null) {
                    this.player.setMirrored(mirrored);
                    this.player.setFrame(flags);
                    this.player.setLoopCount(lastFrame);
                }
            }
        }
    }

    /**
     * startLooping is not read; the restart flag forces a fresh player even for the same index.
     */
    public final void playLoop(int idx, boolean startLooping) {
        this.playFull(idx, 0, -1, this.mirrored, true);
    }

    /**
     * Picks an animation from facing: 3 for facing 3, 4 for facings 0 and 1 (mirrored for 0), and
     * 5 for facing 2. With reverse false it uses 3 less, so facing 2 gives 2. When looping is set,
     * it plays index 0 instead, mirrored only for facing 0.
     */
    public final void playForState(boolean reverse) {
        if(this.looping){
            this.playFull(0, 0, -1, this.facing == 0 ? true : false, false);
        } else {

            int animIndex = 0;
            boolean reversed = false;
            switch(this.facing) {
                case 0:
                    animIndex = 4;
                    reversed = true;
                    break;
                case 1:
                    animIndex = 4;
                    break;
                case 2:
                    animIndex = 5;
                    break;
                case 3:
                    animIndex = 3;
            }

            int newAnim = reverse ? animIndex : animIndex - 3;
            if (this.player == null || this.currentAnim != newAnim || reversed != this.player.isMirrored()) {
                this.playFull(newAnim, 0, -1, reversed, false);
            }

        }
    }

    /**
     * Sizes the actor from the largest frame of animation 0, unmirrored; the sizes stay unchanged
     * if the model or that animation is null.
     */
    public void loadModel() {
        this.model = SpriteSet.load(this.modelName);
        if(this.model != null) {
            AnimationPlayer widthGuess = this.model.getSprite(0, false);
            if(widthGuess != null) {
                super.spriteWidth = widthGuess.getMaxWidth();
                super.spriteHeight = widthGuess.getMaxHeight();
            }
        }
    }

    public final void queueFrame(int idx, int flags) {
        this.pendingFrames.addElement(new int[]{idx, flags});
    }

    /**
     * Starts at most one queued entry per call, and only after the current player finishes. With
     * no player nothing advances, and the queue is kept.
     */
    public void advance() {
        if(this.player != null) {
            this.player.advance();
            if (this.isReady() && this.pendingFrames.size() > 0) {
                int[] next = (int[])this.pendingFrames.elementAt(0);
                this.pendingFrames.removeElementAt(0);
                this.playAt(next[0], next[1]);
            }
        }
    }

    public final boolean isReady() {
        if(this.player != null && !this.player.isFinished()) {
            return false;
        } else {
            return true;
        }
    }

    public final boolean isDone() {
        if(this.player != null && this.player.hasKeyFrame()) {
            return true;
        } else {
            return false;
        }
    }

    public final int getFrame() {
        return this.player == null ? -1 : this.player.getFrame();
    }

    public final boolean isMirrored() {
        return this.player == null ? false : this.player.isMirrored();
    }

    public final AnimationPlayer getPlayer() {
        return this.player;
    }

    public final int getLoopCount() {
        return this.player == null ? -1 : this.player.getLoopCount();
    }

    public final boolean hasNoPendingFrames() {
        return this.pendingFrames == null || this.pendingFrames.isEmpty();
    }

    public void paint(Graphics g, int x, int y) {
        if(this.player != null) {
            this.player.paint(g, x, y);
        }
    }

    public void unload() {
        this.model = null;
        this.player = null;
    }
}
