/*
 * Keeps a top-left scroll position over the map in three modes chosen by update: mode 0 recentres
 * on a target widget on each call, mode 1 moves linearly toward a clamped destination over a fixed
 * number of calls, and mode 2 leaves the position frozen. setViewport should run for each map so
 * the map sizes and lock flags are set before following. A glide ends by broadcasting event 64 and
 * then either snaps to a sprite looked up by uid or freezes.
 */
package game;

public final class Camera {
	public boolean lockX = false, lockY = false;
	private boolean followAfterGlide = false;

	private Widget target;
	private int mode;// 0=跟随 1=镜头移动到destX,destY效果 2=冻结
	private int destX, destY;
	private int duration;
	private int elapsed;
	private int startX, startY;
	public int x, y;
	private int followUid;
	public int mapWidth, mapHeight;

//设置宽高
	public final void setViewport(MapScene map) {
		this.lockX = false;
		this.lockY = false;

		this.mapWidth = MapScene.mapPixelWidth;
		this.mapHeight = MapScene.mapPixelHeight;

		// Example: screen 240 wide and map 200 wide give x = 20, which is negated to -20 so the
		// smaller map is drawn centred; the lock keeps followTarget from changing it.
		x = (GameConfig.screenWidth - this.mapWidth) / 2;
		if (x >= 0) {
			this.lockX = true;
			x = -x;
		}

		y = (GameConfig.screenHeight - this.mapHeight) / 2;
		if (y >= 0) {
			this.lockY = true;
			y = -y;
		}
	}

	public final void update() {
		if (mode == 0) {
			this.followTarget();
		} else if (mode == 1) {
			this.glide();
		}
	}
	public final void followTarget() {//模式0就跟随移动
		if (target == null)
			return;
		
		if (!this.lockX) {
			x = target.getX() - GameConfig.screenWidth / 2;
			if (x < 0) {
				x = 0;
			} else if (x + GameConfig.screenWidth > this.mapWidth) {
				x = this.mapWidth - GameConfig.screenWidth;
			}
		}

		if (!this.lockY) {
			// Vertical follow keeps the target 200 pixels below the top edge, then clamps against
			// MapScene.bgPixelOffset above and the map bottom below.
			y = target.getY() - 200;
			if (MapScene.bgPixelOffset - y > GameConfig.screenHeight - 150) {
				y =MapScene.bgPixelOffset - GameConfig.screenHeight + 150; 
			} else if (y + GameConfig.screenHeight > this.mapHeight) {
				y = this.mapHeight - GameConfig.screenHeight;
			}
		}
	}
	
	public final void glide() {
		if (elapsed < duration) {
			elapsed++;
			// Integer linear interpolation: start 0, dest 100 and duration 4 give x = 25, 50, 75,
			// 100 on successive calls; with duration 0 this branch is skipped and the next branch
			// lands on the destination at once.
			x = startX + (destX - startX) * elapsed / duration;
			y = startY + (destY - startY) * elapsed / duration;
		} else if (elapsed == duration) {
			x = destX;
			y = destY;

			EventBus.broadcast(64);
			if (followAfterGlide == true) {
				Sprite sprite;
				try {
					// 移动结束后改为跟随指定对象
					if ((sprite =(Sprite)BattleScreen.instance.mapScene.findObject(followUid)) != null) {
						this.snapTo(sprite);
					} else {
						this.mode = 2;
					}
				} catch (Exception e) {
					this.mode = 2;
				}
			} else {
				this.mode = 2;
			}
		}
	}

	// 相当于尝试跟随目标
	public final void snapTo(Sprite target) {
		Point clamped = this.clampTo(target.getX() - GameConfig.screenWidth / 2, target.getY() - GameConfig.screenHeight / 2);
		x = clamped.posX;
		y = clamped.posY;
		this.target = target;
		mode = 0;
	}
	public final void glideTo(int x, int y, int duration) {
		Point clamped = this.clampTo(x, y);
		this.destX = clamped.posX;
		this.destY = clamped.posY;

		this.startX = this.x;
		this.startY = this.y;
		this.duration = duration;

		followAfterGlide = false;
		elapsed = 0;
		mode = 1;
	}
	public final void glideToAndFollow(int uid, int worldX, int worldY, int duration) {
		Point clamped = this.clampTo(worldX, worldY);
		destX = clamped.posX;
		destY = clamped.posY;

		startX = this.x;
		startY = this.y;
		this.duration = duration;

		followAfterGlide = true;
		this.followUid = uid;

		elapsed = 0;
		mode = 1;
	}
	public final void stop() {
		mode = 2;
	}
	public final Point clampTo(int x, int y) {
		// Clamps only in the direction of travel: if the view already touches that edge, the axis
		// stays put, otherwise the value is bounded by 0 or by map size minus screen size.
		if (x < this.x) {
			if (this.x <= 0) {
				x = this.x;
			} else if (x < 0) {
				x = 0;
			}
		} else if (x > this.x) {
			if (this.x + GameConfig.screenWidth >= MapScene.mapPixelWidth) {
				x = this.x;
			} else if (x > MapScene.mapPixelWidth - GameConfig.screenWidth) {
				x = MapScene.mapPixelWidth - GameConfig.screenWidth;
			}
		}

		if (y < this.y) {
			if (this.y <= 0) {
				y = this.y;
			} else if (y < 0) {
				y = 0;
			}
		} else if (y > this.y) {
			if (this.y + GameConfig.screenHeight >= MapScene.mapPixelHeight) {
				y = this.y;
			} else if (y > MapScene.mapPixelHeight - GameConfig.screenHeight) {
				y = MapScene.mapPixelHeight - GameConfig.screenHeight;
			}
		}

	
		return new Point(x, y);
	}


}
