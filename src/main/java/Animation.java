import javax.microedition.lcdui.Graphics;

/* Plays one animation of a sprite set at a position. */
public final class Animation
{
    /* The animated sprite set. */
    public TextFont sprites;
    /* The current animation id. */
    public int anim;
    /* The current aframe of that animation. */
    public int aframe;
    public int x;
    public int y;
    private int ticks;
    private boolean finished = true;

    public Animation(int set, int x, int y) {
        sprites = PokerCanvas.spriteSets[set];
        this.x = x;
        this.y = y;
    }

    /* Selects animation anim at aframe start (-1 = its last aframe). Unless force is set, an
     * animation already playing unfinished keeps playing. */
    public void setFrame(int anim, int start, boolean force) {
        if (!force && anim == this.anim && !finished) {
            return;
        }
        this.anim = anim;
        aframe = start < 0 ? sprites.getSize(anim) - 1 : start;
        ticks = 0;
        finished = false;
    }

    /* The per-frame tick: advances to the next aframe when the current one has lasted its ticks,
     * and finishes on the last one. */
    public void tick() {
        if (finished) {
            return;
        }
        int[] a = sprites.getAframe(anim, aframe);
        if (a == null || ++ticks >= a[3]) {
            ticks = 0;
            if (a == null || aframe >= sprites.getSize(anim) - 1) {
                finished = true;
            } else {
                aframe++;
            }
        }
    }

    public void draw(Graphics g) {
        int[] a = sprites.getAframe(anim, aframe);
        if (a != null) {
            sprites.drawSprite(g, a[0], x + a[1], y + a[2], a[4], 0, 0);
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
    public boolean isNearEnd(int n) {
        return finished || aframe >= sprites.getSize(anim) - 1 - n;
    }
}
