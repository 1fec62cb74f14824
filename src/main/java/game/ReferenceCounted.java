package game;

/**
 * Counts users of a resource and passes the resource id to the cache when the count reaches zero.
 */
public class ReferenceCounted extends Entity {
    public int refCount;
    public String resourceId;

    public final void acquire() {
        ++this.refCount;
    }

    public final void release() {
        --this.refCount;
        // Uses <= 0, so extra releases repeat the cache call.
        if (this.refCount <= 0) {
            ResourceCache.getInstance().acquireResource(this.resourceId);
        }
    }
}
