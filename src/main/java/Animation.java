import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 动画精灵：一张图片及其动作帧数据。
 * The .sprite file is read with DataInputStream: a short with the number of actions; for each
 * action a short with its number of frames; for each frame seven shorts: x, y, width and height of
 * its region of the image, its offset dx and dy from the anchor point, and 1 when it is drawn
 * mirrored, else 0.
 */
public final class Animation {
	/**
	 * The source region and placement of every frame: frames[action][frame] holds seven shorts,
	 * the four region values, the two offsets, then the mirror flag.
	 */
	private Image image;
	private short[][][] frames;
	private int action = 0;
	int frame = 0;

	public Animation(String spritePath, String imagePath) {
		try {
			image = Image.createImage(imagePath);
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(spritePath));
			// The counts are signed shorts. A negative count throws NegativeArraySizeException,
			// which the IOException handler does not catch.
			frames = new short[in.readShort()][][];
			for (int a = 0; a < frames.length; a++) {
				frames[a] = new short[in.readShort()][7];
				for (int f = 0; f < frames[a].length; f++) {
					for (int i = 0; i < 7; i++) {
						frames[a][f][i] = in.readShort();
					}
				}
			}
			in.close();
		} catch (IOException e) {
			// A read error is only logged. frames keeps whatever was built so far, and stays null
			// if the first count could not be read.
			e.printStackTrace();
			System.out.println(spritePath + "Exception");
		}
	}

	/**
	 * Starts an action from its first frame.
	 */
	final void play(int action) {
		this.action = action;
		frame = 0;
	}

	final int getState() {
		return action;
	}

	/**
	 * Draws the current frame, then steps one frame, holding on the last frame of the action.
	 */
	final void draw(Graphics g, int x, int y) {
		drawFrame(g, x, y, frame);
		// This holds on the last index: with 6 frames, frame stops at 5 however often draw is
		// called.
		if (frame < getFrameCount() - 1) {
			frame++;
		}
	}

	/**
	 * Steps one frame; after the last frame the action starts again from the first.
	 */
	final void nextFrame() {
		// This wraps to 0: with 6 frames, 5 steps to 0.
		frame = (frame + 1) % getFrameCount();
	}

	final boolean isFinished() {
		// This is true as soon as the last frame is current, before it is drawn: with 6 frames,
		// after five draws.
		return frame >= getFrameCount() - 1;
	}

	final int getFrameCount() {
		return frameCountFor(action);
	}

	final int frameCountFor(int action) {
		// The action must be below the action count read from the file, or the array access
		// throws.
		return frames[action].length;
	}

	final void drawFrame(Graphics g, int x, int y, int frame) {
		drawFlipped(g, x, y, frame, action);
	}

	final void drawFlipped(Graphics g, int x, int y, int frame, int action) {
		short[] f = frames[action][frame];
		// Only a flag of exactly 1 mirrors. The offsets move the region's top-left corner away
		// from x and y.
		g.drawRegion(image, f[0], f[1], f[2], f[3], f[6] == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
				x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
	}
}
