package game;

public final class CooldownState extends ActorState {
   public int pendingDirection;

   public CooldownState(MapObject actor) {
      super(actor);
      this.offsetX = 8;
      this.holdPosition = true;
      super.holdFacing = true;
      this.invulnerable = true;
      this.stateCode = 1;
   }

   public final void onTick() {
      Hero hero;
      // The queued direction takes effect only after the hero's cooldown has run out; the owner
      // must be a Hero, or the cast fails.
      if ((hero = (Hero)this.owner).cooldown <= 0) {
         this.direction = this.pendingDirection;
      }

   }
}
