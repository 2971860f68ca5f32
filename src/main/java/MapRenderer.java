/*
 * Draws the stage's two tile layers into a shared 240x320 off-screen image and moves the selection
 * cursor over the current stage's wall map. Each frame, render polls the four direction keys,
 * steps the cursor one cell, and starts a 64-pixel slide that shrinks by 16 per frame. It then
 * calls updateCamera, which shifts the camera when the cursor nears an edge and redraws the
 * visible tile window. While the cursor rests on a tower, render also draws that tower's level
 * marks. loadMap fills both layers from resources and should run before updateCamera draws them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 保存各地图的地形对应的数据
 */
public final class MapRenderer implements GameConfig {
	MapCursor cursor;
	/**
	 * Indexed [layer][row][col]: 2 layers of 40 rows by 28 columns of 16-pixel tiles, each value a
	 * 1-based position in the tileset.
	 */
	private int tiles[][][];
	int scrollX = 0, scrollY = 0;
	private Image tileset;
	public boolean onTower = false;
	/**
	 * Static, so each new renderer replaces the image that every other user of MapRenderer.buffer
	 * sees.
	 */
	public static Image buffer;
	private Graphics bufferGraphics;
	/**
	 * Measured in 64-pixel cursor cells, which are four tiles each; kept equal to the cursor's
	 * scrollCol and scrollRow.
	 */
	private int cameraX = 0, cameraY = 0;
	
	public MapRenderer(Image tileset, int x, int y) {
		this.tileset = tileset;
		tiles = new int[2][40][28];
		buffer = Image.createImage(240, 320);
		bufferGraphics = buffer.getGraphics();
		cursor = new MapCursor(this, 0, 0);
	}
	/**
	 * Scrolls only in the direction the cursor is moving. Moving right, the camera follows once
	 * the cursor is 3 or more cells past it, keeping the cursor 3 cells in; for example col 5 with
	 * cameraX 1 gives cameraX 2. Moving left past the camera snaps it to the cursor.
	 */
	public final void updateCamera() {
		// 滚动
		if ((cursor.col > 3) && (cursor.moveState == 4)&& ((cursor.col - cameraX) >= 3))
			cursor.scrollCol = cameraX = cursor.col - 3;
		else if ((cursor.col < cameraX)	&& (cursor.moveState == 3))
			cursor.scrollCol = cameraX = cursor.col;

		// Same rule vertically, with a margin of 4 cells.
		if ((cursor.row > 4) && (cursor.moveState == 2)
				&& ((cursor.row - cameraY) >= 4))
			cursor.scrollRow = cameraY = cursor.row - 4;
		else if ((cursor.row < cameraY) && (cursor.moveState == 1))
			cursor.scrollRow = cameraY = cursor.row;

		// Tile window is 20 rows by 16 columns from the scroll origin, clamped to the array;
		// scrollRow 6 gives rows 24 to 40 instead of 44.
		int startRow = cursor.scrollRow << 2;
		int endRow;
		if (((startRow + 20))>tiles[0].length) endRow = tiles[0].length; else endRow = startRow + 20;
		int startCol = cursor.scrollCol << 2;
		int endCol;
		if (((startCol + 16))>tiles[0][0].length) {
			endCol = tiles[0][0].length;
		} else endCol = startCol + 16;
		for (int i = startRow; i < endRow; i++) {
			for (int j = startCol; j < endCol; j++) {

				int cX = ((cameraX << 6)), cY = ((cameraY << 6));
				int tx = 0 + (j << 4) - cX;
				int ty = 0 + (i << 4) - cY;
				// Clips to one 16x16 cell, then draws the whole tileset shifted so that only the
				// wanted tile shows through the clip.
				bufferGraphics.setClip(tx, ty, 16, 16);
				// Tile v sits at column (v-1)%perRow and row (v-1)/perRow; with a 256-pixel-wide
				// tileset, v=18 gives column 1, row 1, so the tileset is drawn at tx-16, ty-16.
				int bx = tx- (((tiles[0][i][j] - 1) % (tileset.getWidth() / 16)) << 4);
				int by = ty- (((tiles[0][i][j] - 1) / (tileset.getWidth() / 16)) << 4);
				bufferGraphics.drawImage(tileset, bx, by, 0);
				// The second layer is drawn over the first at the same cell.
				int fx = tx- (((tiles[1][i][j] - 1) % (tileset.getWidth() / 16)) << 4);
				int fy = ty- (((tiles[1][i][j] - 1) / (tileset.getWidth() / 16)) << 4);
				bufferGraphics.drawImage(tileset, fx, fy, 0);
				bufferGraphics.setClip(0, 0, 240, 320);
			
			}
		}
	}

	/**
	 * Bounds come from the stage's wall map; with a null map, keys only set moveState and no step
	 * is taken.
	 */
	final void render(Graphics g) {
		int[][] map=wallMap[GameCanvas.currentStage];
		//--------------------------------------------------------
		// 绘制方向键，移动光标
		// One move a frame: once a key has set an offset, the other keys wait for the slide to end.
		for (int i = 1; i <= 4 && cursor.moveOffset == 0; i++) {
			// Keys 1 to 4 mean up, down, left and right, as the case labels show.
			if (GameCanvas.consumeKey(i)) {
				cursor.moveState = i;
				// 按键控制移动
				if (map != null && i >= 1 && i <= 4) {
					{
						switch (i) {
						case 1://MUP
							// At an edge, moveState goes back to 0 so no slide starts.
							if (cursor.row == 0){cursor.moveState = 0;}
							else {
								cursor.row--;
								// Moving up, the cursor starts drawn one cell below its new row,
								// and the slide shrinks the offset 64, 48, 32, 16, 0 over four
								// frames.
								cursor.moveOffset = 64;
							}
							break;
						case 2://MDOWN
							// The cursor is already on the last row when row > length-2.
							if (cursor.row > (map.length - 1 - 1)){
								cursor.moveState = 0;}
							else {
								cursor.row++;
								cursor.moveOffset = -64;
							}
							break;
						case 3://MLEFT
							if (cursor.col == 0){cursor.moveState = 0;}
							else {
								cursor.col--;
								cursor.moveOffset =  64;
							}
							break;
						case 4://MRIGHT
							if (cursor.col > (map[0].length - 1) - 1){	cursor.moveState = 0;}
							else {
								cursor.col++;
								cursor.moveOffset = -64;
							}
							break;
						}cursor.updateSprite(map);								
					}
				}cursor.owner.updateCamera();
			}
		}

		// Moves the offset 16 pixels toward 0 each frame; the slide ends, and moveState clears,
		// when the offset reaches 0.
		if (cursor.moveState !=0) {
			switch (cursor.moveState) {
			case 1:
				cursor.moveOffset -= 16;
				break;
			case 2:
				cursor.moveOffset += 16;
				break;
			case 3:
				cursor.moveOffset -= 16;
				break;
			case 4:
				cursor.moveOffset += 16;
				break;
			}if (cursor.moveOffset == 0) cursor.moveState = 0;
		}

		
		// The offset applies only along the axis of the current move.
		int mox = 0;
		if (cursor.moveState == 3 || cursor.moveState == 4)
			mox = cursor.moveOffset;
		int moy = 0;
		if (cursor.moveState == 1 || cursor.moveState == 2)
			moy = cursor.moveOffset;

		// 画游标
		int cursorX = ((cursor.col - cursor.scrollCol) << 6) + mox;
		// Screen position is (cell - scroll) * 64 plus the slide offset; col 5 with scrollCol 2
		// and no slide gives x 192.
		int cursorY = ((cursor.row - cursor.scrollRow) << 6) + moy;
		GameCanvas.selectSprite.nextFrame();	
		GameCanvas.selectSprite.draw(g, cursorX, cursorY);

		// Level marks appear only while the cursor is at rest on an unsold tower.
		if (cursor.owner.onTower && cursor.moveOffset == 0) {		
			// Computed once per arrival; updateSprite sets it back to 0 when the cursor lands on a
			// tower.
			if (cursor.rangePixels == 0)
				cursor.rangePixels = (GameCanvas.selectedTower.getRange() << 6) + 32;
			// One mark per level the tower type allows.
			int numStars = GameConfig.towerLevels[GameCanvas.selectedTower.getType()];
			int filled = GameCanvas.selectedTower.getLevel();
			for (int i = 0; i < numStars; i++) {
				// i <= filled, so level 0 already fills one mark; level 1 of 3 fills the first
				// two.
				boolean isFilled = (i <= filled);

				// Marks start 7 pixels apart but are 14 pixels wide, so they overlap.
				int x = cursorX + 5 + i * 7;
				int y = cursorY + 35;
				if (isFilled) {
					// imgLevelMark holds two 14x13 marks side by side; filled marks show the left
					// one through the clip.
					g.setClip(x,y,14,13);
					g.drawImage(GameCanvas.imgLevelMark, x, y, 0);
					g.setClip(0, 0, 240, 320);
				} else {
					g.setClip(x,y,14,13);
					// Shifting the image 14 pixels left brings its right-hand mark into the clip.
					g.drawImage(GameCanvas.imgLevelMark, x - 14, y, 0);
					g.setClip(0, 0, 240, 320);				}
			}
		}

	}

	/**
	 * Reads 40x28 bytes per layer, one byte per tile in row order, from /map/<id>/map<id>_0.dat
	 * and _1.dat. A file shorter than that makes read return -1 for the cells left over.
	 */
	public final void loadMap(int mapID) {
		InputStream   layer0 =this.getClass().getResourceAsStream("/map/"+mapID+"/"+"map"+mapID+"_"+0+".dat");
		InputStream   layer1 =this.getClass().getResourceAsStream("/map/"+mapID+"/"+"map"+mapID+"_"+1+".dat");	
		int numRows = 40, numCols = 28;
		for (int y = 0; y < numRows; y++) {
			for (int x = 0; x < numCols; x++) {
				try {
					tiles[0][y][x] = layer0.read();
					tiles[1][y][x] = layer1.read();

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			System.out.println();
		}
		try {
			layer0.close();
			layer1.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	final int getScrollCol() {
		return cursor.scrollCol;
	}

	final int getScrollRow() {
		return cursor.scrollRow;
	} 

}
