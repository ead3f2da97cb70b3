/*
 * Single callback that receives an APILink reported as dead.
 */
package hr.zalritro.arthur.api;

public interface LinkDied {
    void onLinkDied(APILink linkDead);
}
