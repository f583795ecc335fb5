import javax.microedition.lcdui.Graphics;

/* Plays one animation of a sprite set at a position. */
public final class Animation
{
    /* The animated sprite set. */
    public TextFont frames;
    /* The current animation id. */
    public int frameIndex;
    /* The current aframe of that animation. */
    public int state;
    public int x;
    public int y;
    private int ticks;
    private boolean finished = true;

    public Animation(int set, int x, int y) {
        frames = PokerCanvas.spriteSets[set];
        this.x = x;
        this.y = y;
    }

    /* Selects animation anim at aframe start (-1 = its last aframe). Unless force is set, an
     * animation already playing unfinished keeps playing. */
    public void setFrame(int anim, int start, boolean force) {
        if (!force && anim == frameIndex && !finished) {
            return;
        }
        frameIndex = anim;
        state = start < 0 ? frames.getSize(anim) - 1 : start;
        ticks = 0;
        finished = false;
    }

    /* The per-frame tick: advances to the next aframe when the current one has lasted its ticks,
     * and finishes on the last one. */
    public void reset() {
        if (finished) {
            return;
        }
        int[] a = frames.getAframe(frameIndex, state);
        if (a == null || ++ticks >= a[3]) {
            ticks = 0;
            if (a == null || state >= frames.getSize(frameIndex) - 1) {
                finished = true;
            } else {
                state++;
            }
        }
    }

    public void draw(Graphics g) {
        int[] a = frames.getAframe(frameIndex, state);
        if (a != null) {
            frames.drawSprite(g, a[0], x + a[1], y + a[2], a[4], 0, 0);
        }
    }

    public boolean isFinished() {
        return finished;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /* True when finished or within n aframes of the last one. */
    public boolean playUntil(int n) {
        return finished || state >= frames.getSize(frameIndex) - 1 - n;
    }
}
