/*
 * Runs an escort NPC that walks in bursts, can be tied up, and can die and be revived for money.
 * init sets its stats and registers it with BattleScreen. prepare installs the four states it
 * switches between: 0 idle, 1 walk, 19 bound and 4 dead. onStart drives moveStep, which alternates
 * a moveDelay pause with runs of movement messages sent to mover. onAttack subtracts damage and
 * calls die, which opens a MessageBox. drawAt polls that box each frame to either charge
 * reviveCost and restore full hp, or leave to the menu.
 */
package game;

import javax.microedition.lcdui.Graphics;

// 护送的人质
public final class Hostage extends MapObject {
	/*
	 * 复活花费，默认200
	 */
	public int reviveCost = 200;

	/**
	 * Row 0 is used by both the idle and dead states, row 1 by walking, and row 2 by the bound
	 * state.
	 */
	public static final short[][] ANIM_FRAMES = new short[][] {
			new short[] { 501, 502, 503, 504 },
			new short[] { 511, 512, 513, 514 },
			new short[] { 571, 572, 573, 574 } };
	public MessageBox dialog;

	/*
	 * 初始化属性
	 */
	public final void init() {
		super.init();
		this.objType = 1;
		this.lv = 2;
		this.maxHp = 500;
		this.baseDefence = 15;
		this.defence = this.baseDefence;

		this.hp = this.maxHp;
		this.speed = 2;

		this.setState(0);

		// Registers this instance as the battle's escort; a second Hostage replaces the first.
		BattleScreen.instance.hostage = this;
		this.lastMoveTime = System.currentTimeMillis();
	}

	/**
	 * 设置属性
	 */
	public final void setAttribute(String name, String value) {
		if (name.equals("destX"))
		{
			UiUtil.parseIntOr(value, this.getX());
		} else if (name.equals("destY"))
		{
			UiUtil.parseIntOr(value, this.getY());
		} else if (name.equals("isMove"))
		{
			// Only "1" starts movement; any other value, including an unparsable one, parks the
			// hostage in state 0.
			this.moving = UiUtil.parseIntOr(value, 0) == 1;
			if (this.moving)
				this.setState(1);
			else
				this.setState(0);
		} else if (name.equals("band"))
		{
			boolean band = UiUtil.parseIntOr(value, 0) == 1;
			// A value of 1 switches to the bound state; any other value leaves the current state
			// unchanged.
			if (band)
				this.setState(19);
		} else
		{
			super.setAttribute(name, value);
		}
	}

	public final void onStart()
	{
		this.moveStep();
		this.action.advance();
	}

	public boolean moving = false;
	public int moveDelay = 2000;
	public long lastMoveTime; // 计时起点
	public int moveCounter;

	public final void moveStep()
	{
		if (!this.moving)
			return;
		long current = System.currentTimeMillis();
		// Within moveDelay milliseconds of lastMoveTime the hostage stands idle. With the default
		// 2000, it pauses 2 seconds after init, after each timer reset and after every hit.
		if (current - this.lastMoveTime < this.moveDelay)
		{
			if (this.getActionId() != 0)
				this.setState(0);
			return;
		}

		this.moveCounter++;
		// The 20th moving call resets the timer but still moves on this call. The result is runs
		// of 20 moves separated by moveDelay pauses.
		if (this.moveCounter == 20)
		{
			// 20次以后，重置计时器
			this.resetMoveTimer();
		}
		if (this.getActionId() != 1)
			this.setState(1);

		// The high nibble of the direction selects the direction: 0 up, 16 down, 32 left, 48 right.
		// Any other value sends no movement that tick.
		int dir = this.action.direction & 0xf0;
		if (dir == 32)
		{
			// "左移";
			sendSpeed(-this.speed, 0);
			return;
		}
		if (dir == 48)
		{
			// "右移";
			sendSpeed(this.speed, 0);
			return;
		}
		if (dir == 0)
		{
			// "上移";
			sendSpeed(0, -this.speed);
			return;
		}
		if (dir == 16)
		{
			// "下移";
			sendSpeed(0, this.speed);
			return;
		}
	}

	public final void resetMoveTimer()
	{
		this.moveCounter = 0;
		this.lastMoveTime = System.currentTimeMillis();
	}

	public final void drawAt(Graphics g, int x, int y)
	{
		// 画阴影
		this.paintShadow(g, x, y);
		this.animator.draw(g, x, y);
		if (this.dialog != null)
		{
			// 弹出提示框,确定复活
			if (this.dialog.closeTimer == 5)
			{
				// Branch 5 charges reviveCost and revives only if the hero can still afford it.
				// Otherwise the hostage stays in state 4.
				if (BattleScreen.hero.money >= reviveCost)
				{
					BattleScreen.hero.addMoney(-reviveCost);
					hp = maxHp;
					setState(0);
				}
				// Clearing the dialog makes each result act once, because drawAt keeps polling it
				// every frame.
				this.dialog = null;
			} else if (this.dialog.closeTimer == 6)
			{
				// 返回
				BattleScreen.instance.exitToMenu();
				this.dialog = null;
			}
		}
	}

	public final void prepare()
	{
		IdleState idleState = new IdleState(this);
		idleState.stateCode = 0;
		idleState.frames = ANIM_FRAMES[0];
		addAction(idleState);

		WalkToState moveState = new WalkToState(this);
		moveState.moveSpeed = 1;
		moveState.stateCode = 1;
		moveState.frames = ANIM_FRAMES[1];
		addAction(moveState);

		HoldState boundState = new HoldState(this);
		boundState.stateCode = 19;
		boundState.frames = ANIM_FRAMES[2];
		addAction(boundState);

		// The dead state set by die(): the escort stands still until revived.
		IdleState deadState = new IdleState(this);
		deadState.stateCode = 4;
		deadState.frames = ANIM_FRAMES[0];
		addAction(deadState);
	}

	public final void onAttack(MapObject attacker)
	{
		// No damage is taken while the battle screen has heroFirst set.
		if (BattleScreen.instance.heroFirst)
			return;
		// A dead hostage ignores hits, so die and its dialog run only once per death.
		if (this.getActionId() == 4)
			return;

		// A hit restarts the walking pause.
		this.resetMoveTimer();
		hp -= attacker.damage;
		BattleScreen.instance.tipQueue.addElement("人质受到攻击");
		if (hp <= 0)
		{
			hp = 0;
			this.die();
		}
	}

	public final void die()
	{
		// The null check stops a second box from opening while one is still shown.
		if (this.dialog == null)
		{
			String tip = "ds:人质被杀死,需消耗" + reviveCost + "银两复活人质继续护送,点击确定继续,点击返回直接回主界面|";
			if(BattleScreen.hero.money < reviveCost)
			{
				tip = "ds:人质被杀死,需消耗" + reviveCost + "银两复活人质继续护送,您的银两不足,请点击右键返回主界面重新闯关|";
			}
			this.dialog = new MessageBox(null, 3, "", tip);
			this.dialog.iconIndex = 11;
			this.dialog.setButtons(0, 1);
			
			// When the hero cannot pay, only the close button is kept, so the dialog offers just
			// the return path.
			if(BattleScreen.hero.money < reviveCost)
			{
				this.dialog.setButtons(-1, 1);
			}
			
			this.dialog.show();
			this.setState(4);
		}
	}

	/**
	 * 发送移动数据
	 * 
	 * @param speedX
	 * @param speedY
	 */
	private void sendSpeed(int speedX, int speedY)
	{
		// This is a type 1024 message with subType "1" and the speeds as decimal strings,
		// delivered to mover rather than applied to the position here.
		Params msg = new Params();
		// 移动消息
		msg.type = 1024;
		msg.setParam("subType", "1");
		msg.setParam("speedX", speedX + "");
		msg.setParam("speedY", speedY + "");
		EventBus.sendTo(msg, this.mover);
	}
}
