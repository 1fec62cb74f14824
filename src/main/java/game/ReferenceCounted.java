package game;

/**
 * Counts users of a resource and drops its resource id from the cache when the count reaches zero.
 */
public class ReferenceCounted extends Entity {
    public int refCount;
    public String resourceId;

    public final void acquire() {
        ++this.refCount;
    }

    public final void release() {
        --this.refCount;
        // Uses <= 0, so extra releases repeat the cache call. The entry is removed, not released
        // again, as the cache's releaseResource calls this method.
        if (this.refCount <= 0) {
            ResourceCache.getInstance().removeResource(this.resourceId);
        }
    }
}
