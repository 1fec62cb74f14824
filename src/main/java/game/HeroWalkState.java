package game;

/**
 * Walking state, code 1, at speed 8 while a direction key is held.
 */
public final class HeroWalkState extends ActorState {
   /**
    * 0 unless the creator sets another state.
    */
   public int releaseState;

   public HeroWalkState(MapObject actor) {
      super(actor);
      this.moveSpeed = 8;
      this.looping = true;
      super.turnable = true;
      this.interruptible = true;
      this.stateCode = 1;
   }

   public final void onTick() {
      // Once no direction key is held any more, the state in releaseState (idle) follows;
      // the owner must be a Hero, or the cast fails.
      if (((Hero)this.owner).pressedKeys <= 0) {
         this.requestedState = this.releaseState;
      }

   }
}
