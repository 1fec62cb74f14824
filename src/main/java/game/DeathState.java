package game;

public final class DeathState extends ActorState {
   public DeathState(MapObject actor) {
      super(actor);
      this.moveSpeed = -10;
      this.looping = true;
      this.turnable = true;
      this.active = false;
      this.stateCode = 4;
   }

   public final void onTick() {
      // The owner is flagged only once the death animation reaches its last frame.
      if (this.isLastFrame()) {
         // Looping means the last frame recurs, so dirty is set again each loop; nothing here
         // clears it.
         this.owner.dirty = true;
      }

   }
}
