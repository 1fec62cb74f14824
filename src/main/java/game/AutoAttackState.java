package game;

public final class AutoAttackState extends ActorState {
   public AutoAttackState(MapObject actor) {
      super(actor);
      this.offsetX = -10;
      this.holdPosition = true;
      this.holdFacing = true;
      this.interruptible = false;
      this.stateCode = 4;
   }

   public final void onTick() {
      // The owner is flagged only once the attack animation reaches its last frame.
      if (this.isLastFrame()) {
         this.owner.dirty = true;
      }

   }
}
