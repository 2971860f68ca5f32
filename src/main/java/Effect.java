/*
 * Draws a tower's attack or flight animation at a world position, shifted into view coordinates.
 * While the tower attacks, the first call only switches the animation to state 1; later calls draw
 * one frame each and clear the tower's attacking flag after the last one. Otherwise, when flying
 * with a target, state 0 loops.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect
{
	public Effect(Tower tower, int x, int y)
	{
		this.tower = tower;
		originX = 0;
		originY = 0;
		pixelX = 0;
		pixelY = 0;
		flying = false;
		frame = 0;
		attackAction = 1;
		flying = false;
		originX = x;
		originY = y;
	}

	/**
	 * Pixel positions are world coordinates; leftX and topY are the view's top-left tile, shifted
	 * by 6 because a tile is 64 pixels wide.
	 */
	final void render(Graphics g, int leftX, int topY, Animation animation)
	{
		int drawX = pixelX - (leftX << 6);
		int drawY = pixelY - (topY << 6);
		g.setColor(0xfff000);
		if (Tower.isAttacking(tower))
		{

			if (animation.getState() != 1)
			{
				animation.play(1);
				return;
			} else
			{
				animation.drawFlipped(g, drawX, drawY, frame, attackAction);
				frame++;
				// The last index is count − 1, so a 6-frame attack draws frames 0 to 5 and then
				// resets.
				if (frame > animation.getFrameCount() - 1)
				{
					animation.play(0);
					Tower.setAttacking(tower, false);
					frame = 0;
				}
			}
			if (flying)
			{
				animation.play(0);
				Tower.setAttacking(tower, false);
				frame = 0;
			}
		} else if (flying && tower.targetX >= 0)
		{
			if (animation.getState() != 0)
			{
				animation.play(0);
			}
			g.setClip(0, 0, 240, 320);
			if (animation.getState() != 0)
			{
				animation.play(0);
			}
			animation.nextFrame();
			animation.draw(g, drawX, drawY);
		}
	}

	int originX;
	int originY;
	int pixelX;
	int pixelY;
	private int frame;
	private int attackAction;
	boolean flying;
	final Tower tower;
}
