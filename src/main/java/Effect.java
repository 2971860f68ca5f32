import javax.microedition.lcdui.Graphics;

public final class Effect
{
	public Effect(Tower tower, int i, int j)
	{
		this.tower = tower;
		tileX = 0;
		tileY = 0;
		pixelX = 0;
		pixelY = 0;
		finished = false;
		frame = 0;
		step = 1;
		finished = false;
		tileX = i;
		tileY = j;
	}

	/**
	 * Pixel positions are world coordinates; i and j are the view's top-left tile, shifted by 6
	 * because a tile is 64 pixels wide.
	 */
	final void render(Graphics g, int i, int j, Animation animation)
	{
		int tmp_pixelX = pixelX - (i << 6);
		int tmp_pixelY = pixelY - (j << 6);
		g.setColor(0xfff000);
		if (Tower.isAttacking(tower))
		{

			// Switching into state 1 skips drawing for this call, so the attack sequence starts on
			// the following render.
			if (animation.getState() != 1)
			{
				animation.play(1);
				return;
			} else
			{
				animation.drawFlipped(g, tmp_pixelX, tmp_pixelY, frame, step);
				frame++;
				// After the last frame the animation goes back to state 0 and the tower's
				// attacking flag is cleared, so the next attack starts again from frame 0.
				if (frame > animation.getFrameCount() - 1)
				{
					animation.play(0);
					Tower.setAttacking(tower, false);
					frame = 0;
				}
			}
			if (finished)
			{
				animation.play(0);
				Tower.setAttacking(tower, false);
				frame = 0;
			}
		} else if (finished && tower.targetX >= 0)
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
			animation.draw(g, tmp_pixelX, tmp_pixelY);
		}
	}

	int tileX;
	int tileY;
	int pixelX;
	int pixelY;
	private int frame;
	private int step;
	boolean finished;
	final Tower tower;
}
