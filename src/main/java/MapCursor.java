final class MapCursor {
    /**
     * moveState 1–4 are up, down, left, right and 0 is idle; moveOffset is the remaining slide in
     * pixels.
     */
    int col, row,moveState,scrollCol,scrollRow,moveOffset,animTimer;
    final MapRenderer owner;

    public MapCursor(MapRenderer owner, int startCol, int startRow) {
    	this.owner = owner;moveState=0;
    	moveOffset=0;animTimer=0;
        col = startCol;
        row = startRow;
    }

    /**
     * map is indexed [row][col]; cells equal to 1 show the normal cursor, any other value the
     * alternate one.
     */
    final void tryMove(int[][] map) {
        if (GameCanvas.findTowerAt(col, row)) {
        	if(GameCanvas.isSold()) {
        		owner.moving =false;
        		GameCanvas.selectSprite.play(0);
        	}
        	else {
        		animTimer = 0;owner.moving = true;GameCanvas.selectSprite.play(3);
        	}
        } else {
        	owner.moving = false;
        	if(map[row][col] != 1)
        	GameCanvas.selectSprite.play(4);
        	else GameCanvas.selectSprite.play(0);
        	       	        }
    }
}
