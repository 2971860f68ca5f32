/*
 * Models one tower in a grid cell. It holds a type and a level and derives damage, slow, range,
 * firing interval and prices from the GameConfig tables. Its state is 0 before placement, then 1
 * while placing, 2 while running, 3 while upgrading, 4 while removing and 5 once removed; the
 * placing, upgrading and removing animations play on the static GameCanvas.effectSprite. On each
 * update it moves its one Effect shot halfway toward the target point, finds or keeps a target
 * through GameCanvas.queueOrder, applies damage on a hit and relaunches the shot when the speed
 * count allows. paint draws the tower by type and state, then the shot. setCell must run before
 * paint or update, because it creates the Effect.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 *塔，，关联地图
 *结构：画自己，目标识别，子弹效果，实现控制，
 */
public final class Tower implements GameConfig {
	/**
	 * gridX and gridY are a cell position; tileSize is pixels per cell, matching the 64-pixel
	 * cursor cells.
	 */
	private int gridX = 0, gridY = 0, tileSize = 64;
	/* 等级决定了塔的样式
	 */
	private int level = 0, type = 0;
	/*动画帧计数
	 */
	private int animFrame = 0;
	/**
	 * Set when a shot launches; resetCounters clears it after the type's effect frames.
	 */
	private boolean showEffect =false;
	/*
	 * 画塔用
	 */
	private int damage = towerDamage[type], slowPercent = towerSlow[type], range = towerRange[type];
	/*
	 * 攻速
	 */
	private int fireCounter = 0;
	/*
	 * 塔能攻击的，
	 */
	private int targetIndex = 0, targetLayer = 0;;
	/**
	 * Shown only in debug text.
	 */
	private int slot = 0;
	/*塔的动画状态：保护动画，展开，升级
	 */
	private int state=0,effectFrame1=0,effectFrame2=0;
	/*塔的攻防属性
	 */
	private boolean attacking=false;

	/**
	 * Created anew by each setCell, so paint and update must not run before the tower has been
	 * placed.
	 */
	Effect bullet=null;//效果

	/**
	 * Pixel point the current shot flies to. It is set to -1 at launch and filled from the
	 * target's position on the next update that has a target.
	 */
	int targetX,targetY;
	/**
	 * Leaves state 0, so the tower stays inactive until setCell places it.
	 */
	public Tower(int type, int slot) {

		this.slot = slot;

		// 初始化塔属性
		setType(type);
	}

	final int getType() {
		return type;
	}

	final int getLevel() {
		return level;
	}

	/**
	 * Grows by half the base price per level plus a full price every second level; base 40 at
	 * level 1 gives 40+40+40=120.
	 */
	final int getUpgradeCost() {
		return towerPrices[type] + (level + 1) * (towerPrices[type] >> 1)+ ((level + 1) >> 1) * towerPrices[type];
	}

	/**
	 * A quarter of the next upgrade cost; base price 40 at level 0 gives 60, and 60 >> 2 is 15.
	 */
	final int getSellPrice() {
		return (getUpgradeCost() >> 2);
	}

	final int getDamage() {
		// Same growth rule as the price, keyed on level instead of level+1; base 20 at level 2
		// gives 20+20+20=60.
		return towerDamage[type] + level * (towerDamage[type] >> 1)+ ((level) >> 1) * towerDamage[type];
	}

	final int getDamageAt(int level) {
		return towerDamage[type] + level * (towerDamage[type] >> 1)+ ((level) >> 1) * towerDamage[type];
	}

	/**
	 * Takes 5 off per level and 10 more every second level; base 80 at level 2 gives 80-10-10=60.
	 */
	final int getSlow() {
		return towerSlow[type] - level * 5 - (level >> 1) * 10;// 按等级缩减显示长度
		}

	final int getSlowAt(int level) {
		return towerSlow[type] - level * 5 - (level >> 1) * 10;
	}

	/**
	 * Integer division adds one cell only when level+1 reaches towerLevels; with 4 levels, levels
	 * 0 to 2 add 0 and level 3 adds 1.
	 */
	final int getRange() {
		return towerRange[type] + ((level + 1) / towerLevels[type]);
	}

	final int getRangeAt(int level) {
		return towerRange[type] + ((level + 1) / towerLevels[type]);
	}

	/**
	 * update waits this many calls that have a target between launch attempts; base 10 at level 2
	 * gives 7.
	 */
	final int getSpeed() {
		return towerSpeed[type] - 1 - level;
	}

	final int getSpeedAt(int level) {
		return towerSpeed[type] - 1 - level;
	}

	final void upgrade() {
		// The top level is towerLevels[type]-1; further calls change nothing and replay no
		// animation.
		if (level == towerLevels[type] - 1)
			return;
		level++;
		damage = getDamageAt(level);
		// Only types 2 and 6 take a level-dependent slow percentage; all others keep 100.
		if(type==2||type==6)
		slowPercent = getSlowAt(level);
		else slowPercent=100;
		 // The old range is kept only for the console notice.
		 int oldRange=range;
		range = getRangeAt(level);
		if(oldRange!=range)System.out.println(" 有变化！");
		// Plays the upgrade animation; paint returns the state to 2 when it finishes.
		setState(3);
	}

	private void setType(int type) {
		this.type = type;
		// targetLayer must equal a monster's layer for isInRange to accept it, so types 3 and 6
		// only engage layer 1.
		if(type==3||type==6) targetLayer=1;
		else targetLayer=0;
		// Uses the current level, so reset sets level to 0 before calling this.
		damage = getDamage();
		if(type==2||type==6)
		slowPercent = getSlow();
		else slowPercent=100;
		range = getRange();
		targetIndex = -1;
	}

	/**
	 * Towers in state 0 or 5 neither paint nor update.
	 */
	private boolean isActive() {
		return state != 0 && state != 5;
	}

	/**
	 * Keeps the cell and restarts placement. Because setCell is ignored while active, this only
	 * places the tower again from state 0 or 5.
	 */
	final void reset(int type) {
		level = 0;
		setType(type);
		setCell(gridX, gridY);
	}
/*建塔时的控制
 */
	final void setCell(int col, int row) {
		// A placed, running tower cannot be moved.
		if (isActive()) return;
		gridX = col;
		gridY = row;
		// The shot starts at the cell centre plus a per-type anchor; col 2 gives 3*64-32 = 160
		// before the anchor.
		int originX = (gridX + 1) * tileSize-(tileSize>>1)+ TOWER_ANCHORS[type][0];
		int originY = (gridY + 1) * tileSize-(tileSize>>1)+ TOWER_ANCHORS[type][1];
		bullet = new Effect(this, originX, originY);
		setState(1);
	}

	/**
	 * Only states 1, 3 and 4 start an animation; all towers share the sprite, so each call
	 * restarts it.
	 */
	final void setState(int state) {
		this.state = state;
		switch (state) {
		case 1:// placing
			GameCanvas.effectSprite.play(0);
			break;
		case 3://levelup
			GameCanvas.effectSprite.play(2);
			break;
		case 4:// removing
			GameCanvas.effectSprite.play(1);
			break;
		}
	}
/**
 * Ends the firing effect and rewinds every effect frame counter.
 */
private void resetCounters(){
	animFrame = 0;
	 effectFrame1=0;
		effectFrame2=0;
showEffect =false;

}
	/**
	 * Type 1 runs its own copy of the state machine, drawing a base image with an overlay; the
	 * other types go through paintFrames. The shot is drawn afterwards by type.
	 */
	final void paint(Graphics g, int cameraX, int cameraY) {
		if (!isActive()) return;
		switch(type){
		case 0:
			paintFrames(g, cameraX,cameraY,GameCanvas.tower0Images);break;
		case 1:
			Image baseImage = GameCanvas.tower1Image;//大本营
			Image[][] effectImages=GameCanvas.tower1Images;//大本营附近效果
			int offsetX = (gridX-cameraX) * tileSize;
			int offsetY = (gridY-cameraY) * tileSize;
			// The overlay is placed relative to the base image's height, 20 pixels below its top.
			int offsetH = baseImage.getHeight() - 20;
			int eox = offsetX + (tileSize >> 1), eoy = offsetY + (tileSize >> 1);
			
			switch (state) {

			case 1:// 初始状态\展开建造
				GameCanvas.effectSprite.draw(g,  eox, eoy);
				boolean done1 = GameCanvas.effectSprite.isFinished();
				if (done1) {
					state = 2;
					// Once placed, the cell holds a tower, so the cursor sprite is refreshed.
					GameCanvas.mapRenderer.cursor.updateSprite(wallMap[GameCanvas.currentStage]);
				}
				break;

			case 2:// 运行
				g.setClip(0, 0, 240, 320);
				g.drawImage(baseImage, offsetX + (tileSize >> 1), offsetY + tileSize, Graphics.BOTTOM | Graphics.HCENTER);
				if (showEffect) {
					// While firing, the overlay shows frames 0 and 1, then resetCounters ends the
					// effect when the count hits 2.
					g.drawImage(effectImages[level][animFrame], offsetX + (tileSize >> 1)+5, offsetY + tileSize - offsetH, Graphics.BOTTOM | Graphics.HCENTER);
					if (showEffect) {
						if (++animFrame == 2)resetCounters();
					}
				} else {

					g.drawImage(effectImages[level][0], offsetX + (tileSize >> 1)+5, offsetY + tileSize - offsetH, Graphics.BOTTOM | Graphics.HCENTER);
				}
				if(GameCanvas.debug){
				g.setColor(255<<16);
				g.drawString("A = "+getTargetIndex()+"I = "+slot, offsetX,offsetY, 0);
				if(getTargetIndex()>0)
				g.drawString("t_monster = " + GameCanvas.enemies[getTargetIndex()].getLayer() + "t_tower = " + targetLayer, offsetX, offsetY + 20, 0);
				}
				break;
			case 3:// 升级
				GameCanvas.effectSprite.draw(g,  eox, eoy);
				boolean done3 = GameCanvas.effectSprite.isFinished();
				if (done3) {
					state = 2;
				}
				break;
			case 4:// 拆除
				GameCanvas.effectSprite.draw(g,  eox, eoy);
				boolean done2 = GameCanvas.effectSprite.isFinished();
							 // Removal done: state 5 makes the tower inactive and the cursor
							 // sprite is refreshed.
							 if (done2) {state = 5;
								GameCanvas.mapRenderer.cursor.updateSprite(wallMap[GameCanvas.currentStage]);}
				break;
			}
			break;
		case 2:
			paintFrames(g, cameraX,cameraY,GameCanvas.tower2Images);		break;

		case 3:
			paintFrames(g, cameraX,cameraY,GameCanvas.tower3Images);
			if(showEffect){
				paintEffect(g,  cameraX, cameraY, 3);
				// Type 3 has three effect frames, type 7 two; type 8 resets through effectSprite8
				// instead.
				if (++effectFrame1 == 3)resetCounters();
			}
			break;
		case 4:
			paintFrames(g, cameraX,cameraY,GameCanvas.tower4Images);	break;

		case 5:
			paintFrames(g, cameraX,cameraY,GameCanvas.tower5Images);	break;
		case 6:
			paintFrames(g,cameraX, cameraY,GameCanvas.tower6Images);break;

		case 7:
			paintFrames(g,  cameraX,cameraY,GameCanvas.tower7Images);
			if(showEffect){
				paintEffect(g,  cameraX, cameraY, 7);
				if (++effectFrame2 == 2)resetCounters();
			}
			break;
		case 8:
			paintFrames(g, cameraX, cameraY,GameCanvas.tower8Images);
			if(showEffect)paintEffect(g,  cameraX, cameraY, 8);
			break;
		}
		g.setClip(0, 0, 240, 320);
		// Picks the shot sprite by type, and for types 1 and 5 by level bands (1: levels 0, 1-2,
		// 3-4; 5: levels 0, 1-2, 3). Type 7 has no case here, so no shot sprite is drawn for it.
		switch (type) {
		case 4:
		case 0:	bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprite0);
			break;
		case 1:
			switch (level) {
			case 0:bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprites1[0]);	break;
			case 1:
			case 2:bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprites1[1]);	break;
			case 3:
			case 4:bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprites1[2]);	break;

			}
			break;
		case 5:
			switch (level) {
			case 0:bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprites5[0]);		break;
			case 1:
			case 2:bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprites5[1]);		break;
			case 3:bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprites5[2]);	break;
			}
			break;
		case 2:
			bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprite2);	break;
		case 3:
			bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprite3);break;
		case 6:
			bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprites6[level]);
			break;
		case 8:
			bullet.render(g,cameraX,cameraY, GameCanvas.bulletSprites8[0]);
			break;
		}
		g.setClip(0, 0, 240, 320);
	}
	/*
	 * 塔动画效果
	 */
	private void paintEffect(Graphics g, int cameraX, int cameraY,int towerType) {
		// Anchors at the cell's bottom-right corner, (grid - camera + 1) * 64; gridX 3 with
		// cameraX 1 gives 192. Anchor 33 is Graphics.BOTTOM | Graphics.HCENTER.
		int eox = (gridX-cameraX)* tileSize+ tileSize,eoy = (gridY-cameraY)	* tileSize + tileSize;
		if (towerType == 3) {
			int eW = GameCanvas.tower3Images[level].getWidth(), eH = GameCanvas.tower3Images[level].getHeight();
			g.drawImage(GameCanvas.tower3EffectImages[effectFrame1], eox-(eW>>1)-6, eoy-eH+12, 33);
		}else if (towerType == 7) {
			int eW = GameCanvas.tower7Images[level].getWidth(), eH = GameCanvas.tower7Images[level].getHeight();

			g.drawImage(GameCanvas.tower7EffectImages[effectFrame2], eox-(eW>>1)-5, eoy-eH+10, 33);
		}else if (towerType == 8) {
			// Type 8 plays its own sprite; when it ends, the counters reset and clip 0 is queued
			// again for the next shot.
			GameCanvas.effectSprite8.draw(g,  eox-29, eoy-70);	
			boolean done = GameCanvas.effectSprite8.isFinished();
			if (done) {resetCounters(); GameCanvas.effectSprite8.play(0);
			}
		}

	
	}
	/*
	 * 状态变化
	 */
	private void paintFrames(Graphics g, int cameraX, int cameraY,Image[] images) {
		// For a cell left of or above the camera, nothing is drawn and no state advances.
		if(gridX - cameraX<0||gridY - cameraY<0)return;
		int offsetX = (gridX-cameraX) * tileSize;
		int offsetY = (gridY-cameraY) * tileSize;
		int eox = offsetX + (tileSize >> 1), eoy = offsetY + (tileSize >> 1);
		
		switch (state) {
		
		case 1:// 初始状态\展开建造
			GameCanvas.effectSprite.draw(g,  eox, eoy);
			boolean done1 = GameCanvas.effectSprite.isFinished();
			if (done1) {
				state = 2;	GameCanvas.mapRenderer.cursor.updateSprite(wallMap[GameCanvas.currentStage]);}
			break;

		case 2:// 运行
			
			g.setClip(0, 0, 240, 320);
			// Tower images are indexed by level.
			g.drawImage(images[level], offsetX + (tileSize >> 1), offsetY + tileSize, Graphics.BOTTOM | Graphics.HCENTER);
			 if (GameCanvas.debug) {
				 g.setColor(255);
				
			 g.drawString("A = "+getTargetIndex()+"I = "+slot+" s"+targetLayer, offsetX,offsetY, 0);}
			break;
		case 3:// 升级
			GameCanvas.effectSprite.draw(g, eox, eoy);
			boolean done3 = GameCanvas.effectSprite.isFinished();
			if (done3) {
				state = 2;
			}
			break;
		case 4:// 拆除
				GameCanvas.effectSprite.draw(g, eox, eoy);
				boolean done2 = GameCanvas.effectSprite.isFinished();
							 if (done2) {
								state = 5;
								GameCanvas.mapRenderer.cursor.updateSprite(wallMap[GameCanvas.currentStage]);
							}
			break;
		}
	}
	private int getTargetIndex() {
		if(targetIndex<0)return targetIndex;
		// targetIndex is a slot in queueOrder; this maps it to the enemies array index.
		return GameCanvas.queueOrder[targetIndex];//返回实际列表中的标记
	}
	/*索敌
	 */
	private boolean isInRange(int p) {
		if (!GameCanvas.enemies[p].isActive()||GameCanvas.enemies[p].isDying()) {targetIndex = -1;return false;}
		if(targetLayer!=GameCanvas.enemies[p].getLayer()) {
			System.out.println("检测空地");
			return false;}
		int ix = (GameCanvas.enemies[p].getX()), iy = (GameCanvas.enemies[p].getY());
		// Square of range cells around the tower in pixels; 64 per cell, so at grid 5
		// with range 1 it spans 256..447.
		int left =  (gridX-range) << 6;
		int right =  ((gridX+1+range) << 6)- 1;
		int top =  (gridY-range) << 6;
		int bottom =((gridY+1+range) << 6)- 1;
		// Bounds are inclusive on both axes.
		boolean w= ix >= left && ix <= right;
		boolean h= iy >= top && iy <= bottom;
		if (  w == true && h== true) {
			return true;
		}
		return false;
	}
	/* 更新塔的攻击状态
	 */
	final void update() {
		if (!isActive()) return;
		boolean effectPlayed;
		effectPlayed = false;
		Effect be=bullet;
		// The shot waits at its origin until targetX has been filled in after launch.
		if(be.flying&&be.tower.targetX>=0){
			int x=be.pixelX; int y=be.pixelY;
			int tx=be.tower.targetX; int ty=be.tower.targetY;

			int rx=x+tx;int ry=y+ty;
			// Halves the distance each call. From x 100 toward 300 the shot goes 200, 250, 275,
			// 287, 293, and 293 is inside the hit box.
			be.pixelX=(rx)>>1;be.pixelY=(ry)>>1;

			// The hit box runs from 10 pixels before the target point to 20 pixels past it on each
			// axis.
			int l =((tx) -10);
			int r =((tx) +20);
			int t =((ty) -10);
			int b =((ty) +20);
			// 判断子弹是否已经到达目标区域
			if (be.pixelX >= l &&be.pixelX <= r && be.pixelY >= t&&be.pixelY <= b) {
				be.flying = false;
				be.tower.attacking=true;
				effectPlayed = true;
			}
		}
		
		
		//若无目标则找一个
		if (targetIndex < 0){
			// Scans in queueOrder order; the first enemy in range wins.
			for (int i = 0; i < GameCanvas.getAliveCount(); i++) {
				if (isInRange((GameCanvas.queueOrder[i]))) {
					// Stores the queueOrder slot, not the monster index.
					targetIndex  = i;// 找第一个目标
					break;
				}
			}
		} else{
			//判断是否在范围就攻击
			if (!isInRange((GameCanvas.queueOrder[targetIndex ]))) targetIndex  = -1;
			}

		// 若无目标，返回
		int p = getTargetIndex();
		if (p  < 0)return;
		int px = (GameCanvas.enemies[p].getX() ),py = (GameCanvas.enemies[p].getY());
		// After a launch the aim is -1, so the target's current position fixes the aim for this
		// flight.
		if(targetX <=0){
			targetX = px;
			targetY = py;
		}
		// 子弹命中
		if (effectPlayed) {
			be.flying =false;
			targetIndex = -1;//本轮结束，下轮再攻击
			// 目标死亡时返回
			if (!GameCanvas.enemies[p].isActive()||GameCanvas.enemies[p].isDying()) return;
			
				if (GameCanvas.enemies[p].takeDamage(  damage,slowPercent,type))	targetIndex = -1;
			}
			//  下一轮攻击计数
			if (++fireCounter < getSpeed()) return;
			fireCounter = 0;

			// 产生新的炮弹
			if(!be.flying){
				be.flying =true;
				be.pixelX=be.originX;
				be.pixelY=be.originY;
				be.tower.targetX=-1;
				be.tower.targetY=-1;
				animFrame = 0;effectFrame1=0;	effectFrame2=0;
			
				showEffect = true;
			}

	
	}

	static void setAttacking(Tower tower, boolean b) {tower.attacking=b;	}
	static boolean isAttacking(Tower tower){return tower.attacking;	}

}
