/*
 * Base for game elements: a bit set of state flags, plus empty update, handle and setAttribute
 * hooks for subclasses.
 */
package game;

/**
 * 游戏内元素基类
 */

public class Entity{
	public int flags = 0; // 状态(条件)

	public void update(){
	}

	public void handle(Params msg){
	}

	public final void setFlag(int flag){
		flags |= flag;
	}

	public final void clearFlag(int flag){
		flags &= ~flag;
	}

	public final boolean hasFlag(int flag){
		// True only if all bits of flag are set; hasFlag(0) is true.
		if((flags & flag) == flag){
			return true;
		}
		return false;
	}
        public void setAttribute(String name, String value) {
    }
}
