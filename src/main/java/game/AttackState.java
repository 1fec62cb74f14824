package game;

/**
 * The monster's attack, state 7. Its hit frames strike the AI's target when the attack reaches
 * it, and the last frame returns to idle.
 */
public final class AttackState extends ActorState {
    public AttackState(MapObject owner) {
        super(owner);
        stateCode = 7;
    }

    public final void onTick() {
        MapObject target = owner.getTarget();
        // hitsOnFrame is true only on a hit frame of the attack row.
        if (target != null && owner.hitsOnFrame(owner, target)) {
            target.onAttack(owner);
        }
        if (isLastFrame()) {
            // Idle hands control back to ActorAi.step, which picks the next action only in states
            // 0, 1 and 13.
            requestedState = 0;
        }
    }
}
