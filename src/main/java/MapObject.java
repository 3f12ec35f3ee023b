/*
 * A movable, animated object placed in world coordinates, which can be tested for proximity and
 * pushed by impulses. update moves it by its velocity scaled by the frame time and damps that
 * velocity. startAnimation and advanceFrame step through a list of sprite frames, and draw renders
 * the current frame around its position. Hiding an object makes isNear ignore it; once no
 * animation runs, update then deactivates or unhides it depending on mode and kind.
 */
import javax.microedition.lcdui.Graphics;

public final class MapObject
{

    MapObject(int x, int y)
    {
        mode = -1;
        frame = 0;
        frameIndex = 0;
        animating = false;
        timer = 0;
        flipped = false;
        active = true;
        visible = true;
        bounced = false;
        offset = 0;
        posX = x;
        posY = y;
        velocityX = 0;
        velocityY = 0;
        radius = 20000;
        hidden = false;
    }

    public void draw(Graphics g, SpriteSheet sheet)
    {
        if(visible)
        {
            // posX and posY are the centre; subtracting radius gives the top-left corner the
            // sprite is drawn from.
            int topLeft[] = Viewport.toScreen(posX - radius, posY - radius);
            Renderer.setClip(g, 0, 0, Renderer.screenWidth, Renderer.screenHeight);
            // Mode 0 faces the direction of travel: moving right flips the sprite, and standing
            // still keeps the last facing.
            if(mode == 0)
                if(velocityX > 0)
                    flipped = true;
                else
                if(velocityX < 0)
                    flipped = false;
            sheet.draw(g, frame, topLeft[0], topLeft[1], flipped);
        }
    }

    /**
     * Tests a square of half-width radius, not a circle: a point 20000 away on both axes still
     * counts with the default radius.
     */
    public boolean isNear(int pos[])
    {
        if(hidden)
            return false;
        boolean near = true;
        int distanceX = Math.abs(pos[0] - posX);
        if(distanceX > radius)
            near = false;
        int distanceY = Math.abs(pos[1] - posY);
        if(distanceY > radius)
            near = false;
        return near;
    }

    public void setHidden(boolean flag)
    {
        hidden = flag;
    }

    public void applyImpulse(int pos[], int mag[])
    {
        // Pushes away from pos: the direction runs from pos to the object, and mag counts only as
        // far as it lies along that direction.
        int v[] = new int[2];
        v[0] = posX - pos[0];
        v[1] = posY - pos[1];
        VectorMath.normalize(v);
        int magnitude = VectorMath.dot(v, mag);
        VectorMath.scale(v, magnitude / 128);
        velocityX = v[0] / 256;
        velocityY = v[1] / 256;
        // Only a push with both components nonzero marks the object as bounced.
        if(velocityX != 0 && velocityY != 0)
            bounced = true;
    }

    public void update()
    {
        if(active)
        {
            int deltaTime = Renderer.getFrameTime();
            // The product is divided by 1000, so a velocity of 100 over a frame time of 50 moves
            // the object 5.
            posX += (velocityX * deltaTime) / 1000;
            posY += (velocityY * deltaTime) / 1000;
            // Each update keeps nine tenths of the velocity, so 1000 becomes 900, then 810;
            // integer division brings small values down to 0, for example 9 becomes 8.
            velocityX = (velocityX * 9) / 10;
            velocityY = (velocityY * 9) / 10;
            // Reads as mode 0, or mode 1 with kind 4: those objects end when hidden and idle,
            // while other mode 1 objects are shown again.
            if(hidden && !animating)
                if(mode == 0 || mode == 1 && kind == 4)
                    active = false;
                else
                if(mode == 1)
                    hidden = false;
        }
    }

    public final void advanceFrame()
    {
        if(animating)
        {
            // The first call repeats frames[0], which startAnimation already set; after the last
            // frame, animating stops and the last frame stays shown.
            frame = frames[frameIndex];
            frameIndex++;
            if(frameIndex >= frames.length)
            {
                animating = false;
                frameIndex = 0;
            }
        }
    }

    public final void startAnimation(int frames[], int kind)
    {
        // frameIndex is not reset here; it is 0 only because a finished animation resets it.
        frame = frames[0];
        this.kind = kind;
        this.frames = frames;
        animating = true;
    }

    public int frames[];
    public int kind;
    public int posX;
    public int posY;
    public boolean hidden;
    public int velocityX;
    public int velocityY;
    public int radius;
    public int mode;
    public int frame;
    public int frameIndex;
    public boolean animating;
    public int timer;
    public boolean flipped;
    public boolean active;
    public boolean visible;
    public boolean bounced;
    public int offset;
}
