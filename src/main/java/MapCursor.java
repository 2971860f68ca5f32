/**
 * Keeps the selection cursor's grid cell, slide direction and pixel offset, scroll origin and
 * cached range radius. updateSprite sets the owner's onTower flag and picks the selection
 * animation: 3 on an unsold tower, 4 on a map cell not equal to 1, 0 otherwise.
 */
final class MapCursor {
    int col, row,moveState,scrollCol,scrollRow,moveOffset,rangePixels;
    final MapRenderer owner;

    public MapCursor(MapRenderer owner, int startCol, int startRow) {
    	this.owner = owner;moveState=0;
    	moveOffset=0;rangePixels=0;
        col = startCol;
        row = startRow;
    }

    final void updateSprite(int[][] map) {
        if (GameCanvas.findTowerAt(col, row)) {
        	if(GameCanvas.isSold()) {
        		owner.onTower =false;
        		GameCanvas.selectSprite.play(0);
        	}
        	else {
        		rangePixels = 0;owner.onTower = true;GameCanvas.selectSprite.play(3);
        	}
        } else {
        	owner.onTower = false;
        	if(map[row][col] != 1)
        	GameCanvas.selectSprite.play(4);
        	else GameCanvas.selectSprite.play(0);
        	       	        }
    }
}
