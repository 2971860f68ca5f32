/*
 * Holds one reusable enemy that walks a tile map from its start position until it reaches a cell
 * of value 3, where it is reported as escaped. spawn reloads an idle instance, update moves it one
 * step per call and picks a direction at each tile boundary, and render draws it with its hit and
 * slow overlays and a health bar, and plays its death before paying a reward. Movement is kept in
 * tenths of a pixel: speed accumulates in moved and only whole pixels are applied. The map, stage
 * and wave come from static state in GameCanvas.
 */
import javax.microedition.lcdui.Graphics;

public final class Enemy implements GameConfig
{

    public Enemy(int pixelX, int pixelY)
    {
        kind = 0;
        direction = 0;
        // The speed and health looked up here are for kind 0; spawn loads the real ones.
        baseSpeed = GameConfig.ENEMY_SPEEDS[kind];
        hp = GameConfig.ENEMY_HP[kind];
        variant = 0;
        idle = true;
        slowTime = 0;
        slowPercent = 100;
        finished = false;
        pendingEffect = -1;
        x = 0;
        y = 0;
        moveLeft = 640;
        moved = 0;
        startX = 0;
        startY = 0;
        index = 0;
        layer = 0;
        dying = false;
        deathFrame = 0;
        walkFrame = 0;
        flip = 0;
        startX = pixelX;
        startY = pixelY;
    }

    /**
     * Ignored unless the enemy is idle, so a live enemy is never reset mid-walk.
     */
    final void spawn(int spawnKind, int spawnVariant, int instanceIndex)
    {
        if(!idle)
            return;
        kind = spawnKind;
        if(spawnKind == 1 || spawnKind == 4)
            layer = 1;
        else
            layer = 0;
        index = instanceIndex;
        direction = 0;
        moveLeft = 640;
        moved = 0;
        x = startX;
        y = startY;
        variant = spawnVariant;
        baseSpeed = GameConfig.ENEMY_SPEEDS[kind];
        // Health grows by a tenth of the base for each step of variant and wave: a base of 100
        // with variant 1 and wave 0 gives 100 + 100*2*1/10 = 120.
        hp = GameConfig.ENEMY_HP[kind] + (GameConfig.ENEMY_HP[kind] * (variant + 1) * (GameCanvas.waveIndexBase + 1)) / 10;
        idle = false;
        finished = false;
        dying = false;
        deathFrame = 0;
        slowTime = 0;
        pendingEffect = -1;
    }

    final int getLayer()
    {
        return layer;
    }

    final int getX()
    {
        return x;
    }

    final int getY()
    {
        return y;
    }

    private int effectiveSpeed()
    {
        // Speed is ORed with variant, not added: base 20 with variant 1 gives 21, while base 21
        // with variant 1 stays 21. A 50 percent slow then turns 21 into 10.
        int speed = baseSpeed | variant;
        if(slowTime != 0)
            speed = (slowPercent * speed) / 100;
        return speed;
    }

    final boolean isActive()
    {
        if(idle)
            return false;
        else return true;
    }

    final boolean isDying()
    {
        return dying;
    }

    /**
     * Returns true when the enemy is dead or already idle. A slow only takes hold when none is
     * running, so a second slow neither refreshes nor replaces the first. The third argument both
     * indexes SLOW_DURATIONS and makes render show the hit overlay.
     */
    final boolean takeDamage(int damage, int causedSlowPercent, int causedSlowTimeEffectIndex)
    {
        if(idle)
            return true;
        pendingEffect = causedSlowTimeEffectIndex;
        hp -= damage;

        if(causedSlowPercent != 100 && slowTime == 0)
        {
            slowPercent = (byte)causedSlowPercent;
            slowTime = GameConfig.SLOW_DURATIONS[causedSlowTimeEffectIndex];
        }
        if(hp <= 0)
        {
            dying = true;
            return true;
        }
        return false;
    }

    /**
     * Pairs 1 (up) with 4 (down) and 2 (left) with 3 (right); 0 or below gives 0.
     */
    private static int oppositeDirection(int base)
    {
        if(base < 1)
            return 0;
        else return 5 - base;
    }

    final void update()
    {
        if(idle || finished)
            return;
        int[][] terrainMap = GameConfig.wallMap[GameCanvas.currentStage];
        // 640 tenths are 64 pixels, one tile, so a direction is chosen only on tile boundaries.
        if(moveLeft == 640)
        {
            // The rows of the map run along y and the columns along x.
            int row = y / 64;
            int col = x / 64;
            int rowCount = terrainMap.length;
            int colCount = terrainMap[0].length;

            // The direction search below still runs once after the enemy is marked finished.
            if(terrainMap[row][col] == 3)
            {
                finished = true;
                idle = true;
                GameCanvas.onEnemyEscaped(index);
            }
            int newDirection = 0;
            // Open neighbours are cells of 0 or 3, tried up, down, left, right; the way back is
            // excluded so the enemy never reverses. With none open, direction becomes 0 and it
            // stands still.
            if(((row - 1) >= 0) && (terrainMap[row - 1][col] == 0 || terrainMap[row - 1][col] == 3) && (oppositeDirection(direction) != 1))
                newDirection = 1;
            else if(((row + 1) < rowCount) && (terrainMap[row + 1][col] == 0 || terrainMap[row + 1][col] == 3) && (oppositeDirection(direction) != 4))
                newDirection = 4;
            else if(((col - 1) >= 0) && (terrainMap[row][col - 1] == 0 || terrainMap[row][col - 1] == 3) && (oppositeDirection(direction) != 2))
                newDirection = 2;
            else if(((col + 1) < colCount) && (terrainMap[row][col + 1] == 0 || terrainMap[row][col + 1] == 3) && (oppositeDirection(direction) != 3))
                newDirection = 3;
            if(newDirection < 0 || newDirection > 4)
            {
                System.out.println("方向有误");
            } else
            {
                direction = newDirection;
                // Only rightward motion is drawn flipped; render shares the sideways set with
                // leftward motion.
                if(direction == 3)
                {
                    flip = 1;
                } else
                {
                    flip = 0;
                }
            }
        }

        // The step is capped at what remains of the tile, so the enemy lands exactly on the
        // boundary.
        int speed = (moveLeft > effectiveSpeed()) ? effectiveSpeed() : moveLeft;
        //累加移动量
        moveLeft -= speed;
        moved += speed;
        //取的时候再除以十
        int amount = moved / 10;
        moved %= 10;
        // The slow timer counts down by pixels moved, not by calls. It can drop below zero and is
        // reset to 0 on the next update.
        if(slowTime <= 0)
            slowTime = 0;
        else
            slowTime -= amount;
        switch(direction)
        {
        case 1:
            y -= amount;
            break;
        case 2:
            x -= amount;
            break;
        case 3:
            x += amount;
            break;
        case 4:
            y += amount;
            break;
        default:
            break;
        }

        if(moveLeft <= 0)
        {
            moveLeft = 640;
        }

        return;
    }

    final void render(Graphics g, Animation hitAnimation, int leftX, int topY, Animation[][][] animation)
    {
        if(idle || finished)
            return;
        int drawX = x - (leftX << 6);
        int drawY = y - (topY << 6);

        // Frames run until the second-last one, and only then is the enemy freed. The reward is
        // wave + 1 + (variant + 1)(kind + 1), so wave 0, variant 1 and kind 2 give 1 + 2·3 = 7.
        if(dying)
        {
            GameCanvas.explosionSprite.drawFrame(g, drawX, drawY, deathFrame);
            ++deathFrame;
            if(deathFrame >= GameCanvas.explosionSprite.getFrameCount() - 1)
            {
                idle = true;
                GameCanvas.addReward(GameCanvas.waveIndexBase + 1 + (variant + 1) * (kind + 1), index);
            }

            return;
        }
        // Enemies whose tile lies left of or above the view are not drawn.
        if(x / 64 - leftX < 0 || y / 64 - topY < 0)
        {
            return;
        }

        int animationSetIndex = 0;
        // Set 0 is upward, 1 sideways and 2 downward.
        switch(direction)
        {
        case 1:
            animationSetIndex = 0;
            break;
        case 2:
            animationSetIndex = 1;
            break;
        case 3:
            animationSetIndex = 1;
            break;
        case 4:
            animationSetIndex = 2;
            break;
        default:
            break;
        }
        Animation animationToDraw = animation[kind][variant][animationSetIndex];
        walkFrame += 1;
        // The frame wraps by the count for the current flip.
        walkFrame = walkFrame % animationToDraw.frameCountFor(flip);
        animationToDraw.drawFlipped(g, drawX, drawY, walkFrame, flip);
        // The hit overlay plays to its end, then rewinds and clears pendingEffect.
        if(pendingEffect != -1)
        {
            hitAnimation.draw(g, drawX, drawY);
            if(hitAnimation.isFinished())
            {
                hitAnimation.play(0);
                pendingEffect = -1;
            }
        }
        if(slowTime != 0)
        {
            GameCanvas.slowSprite.draw(g, drawX, drawY - 20);
            GameCanvas.slowSprite.nextFrame();
        }
        int barX = drawX - 10;
        barX--;
        int barY = drawY - 32;
        barY -= 5;
        GameCanvas.drawFrame(g, 0, barX, barY, 21, 3);
        // The full bar is 20 pixels of the maximum health spawn computes: hp 60 of 120 fills 10.
        // Wider values are capped at 20.
        GameCanvas.fillRectClipped(g, 0xff0000, barX + 1, barY + 1, (hp * 20) / (ENEMY_HP[kind] + (ENEMY_HP[kind] * (variant + 1) * (GameCanvas.waveIndexBase + 1)) / 10) <= 20 ? (hp * 20) / (ENEMY_HP[kind] + (ENEMY_HP[kind] * (variant + 1) * (GameCanvas.waveIndexBase + 1)) / 10) : 20, 2);
        
            //画slowTime
            if(GameCanvas.debug) {
                g.setColor(0xff0000);
                g.drawString(index + " sl" + slowTime, barX, barY, 0);
            }
            return;
    }

    private int kind;
    private int direction;
    private int baseSpeed;
    private int hp;
    private int variant;
    private boolean idle;
    private int slowTime;
    private byte slowPercent;
    private boolean finished;
    private int pendingEffect;
    private int x;
    private int y;
    private int moveLeft;
    private int moved;
    private int startX;
    private int startY;
    private int index;
    private int layer;
    private boolean dying;
    private int deathFrame;
    private int walkFrame;
    private int flip;
}
