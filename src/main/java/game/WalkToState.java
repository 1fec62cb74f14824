/*
 * Actor state code 8 that walks its owner in axis-aligned moves toward destX, destY. Each tick
 * compares the owner's position with the target; on arrival it requests another state and
 * dispatches an arrival event. Otherwise it either requests a new facing from computeDirection
 * when the current one does not lead toward the target, or sends a move event with a clamped speed
 * to the owner's mover.
 */
package game;

public final class WalkToState extends ActorState {

	public int destX = 0, destY = 0;
	public int currentX, currentY;
	public int ownerX, ownerY;

	public WalkToState(MapObject owner) {
		super(owner);
		looping = true;
		turnable = true;
		active = false;
		stateCode = 8;
	}

	/**
	 * destX and destY serve as the destination; on arrival it switches to state 9 if the
	 * owner has it, else to lastState, and dispatches an event of type 2 naming the owner's objectId.
	 */
	public final void onTick() {
		currentX = destX;
		currentY = destY;
		ownerX = this.owner.getX();
		ownerY = this.owner.getY();
		int speed = this.owner.speed;
		if (currentX == ownerX && currentY == ownerY) {
			ActorState stillState = this.owner.getAction(9);
			if (stillState != null) {
				requestedState = 9;
			} else {
				requestedState = lastState;
			}
			Params data = new Params();
			data.type = 2;

			data.setParam("src", new StringBuffer().append(owner.objectId).append("").toString());
			EventBus.dispatch(data);

			return;
		}

		int direction = this.owner.getDirection();
		// Turning and moving never share a tick: a turn request returns, and movement resumes once
		// the new facing is in effect.
		if (!canMove(direction)) {
			requestedDirection = computeDirection();
			return;
		}

		int clamped = this.owner.clampSpeed(speed, direction, ownerX, ownerY, currentX, currentY);
		// The high four bits of direction pick the axis: 0 up, 16 down, 32 left, 48 right, as in
		// canMove.
		int axis = direction & 240;
		if (axis == 32) {
			sendMove(-clamped, 0);
		} else if (axis == 48) {
			sendMove(clamped, 0);
		} else if (axis == 0) {
			sendMove(0, -clamped);
		} else if (axis == 16) {
			sendMove(0, clamped);
		}
	}
//发送移动事件
	private void sendMove(int xSpeed, int ySpeed) {
		Params data = new Params();
		data.type = 1024;// move

		data.setParam("subType", "1");
		data.setParam("speedX", new StringBuffer().append("").append(xSpeed).toString());
		data.setParam("speedY", new StringBuffer().append("").append(ySpeed).toString());
		// Speeds travel as decimal strings in a type 1024 Params and go only to the owner's mover.
		EventBus.sendTo(data, this.owner.mover);
	}
	public final boolean canMove(int direction) {
		int type = direction & 240;

		if (type == 0) {//上 根据Y轴
			if (currentY < ownerY) {
				return true; 
			} else { 
				return false; 
			}
		} else if (type == 16) {//下 根据Y轴
			if (currentY > ownerY) {
				return true; 
			} else {
				return false; 				
			}
		} else if (type == 32) {
			if (currentX < ownerX) {
				return true; 				
			} else {
				return false; 				
			}
		} else if (type == 48) {
			if (currentX > ownerX) {
				return true; 				
			} else { 
				return false; 				
			}
		} else {
			return false; 
		
		}
	}
	public final int computeDirection() {
		int direction = this.owner.getDirection();
		// Vertical moves keep the low four bits of the facing and set only the up or down bits;
		// off-axis targets move horizontally first, so the path runs along x, then y.
		if (ownerX == currentX) {
			direction &= 15;
			if (currentY > ownerY) {
				direction |= 16;
			} else if (currentY < ownerY) {
				direction |= 0;
			}
		} else if (ownerY == currentY) {
			if (currentX > ownerX) {
				direction = 51;
			} else if (currentX < ownerX) {
				direction = 34;
			}
		} else if (ownerX < currentX) {
			direction = 51;
		} else if (ownerX > currentX) {
			direction = 34;
		}
		return direction;
	}
}
