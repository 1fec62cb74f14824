package game;

/**
 * The monster's skill cast, state 5, played on the attack row. On its hit frames the skill the AI
 * picked becomes the owner's trigger and is applied as applySkill reads it; the last frame
 * returns to idle.
 */
public final class SkillCastState extends ActorState {
    public ActionRecord skill;

    public SkillCastState(MapObject owner) {
        super(owner);
        stateCode = 5;
    }

    public final void onTick() {
        if (owner.animator.isActiveFrame()) {
            // The trigger is set before applySkill, which reads the skill from it. This repeats on
            // every hit frame.
            owner.trigger = skill;
            owner.applySkill(owner);
        }
        if (isLastFrame()) {
            requestedState = 0;
        }
    }
}
