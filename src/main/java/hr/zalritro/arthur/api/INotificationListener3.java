/*
 * Adds a geofence event callback plus place and saved-route change callbacks whose default bodies
 * do nothing.
 */
package hr.zalritro.arthur.api;

import androidx.annotation.NonNull;

import java.util.List;

public interface INotificationListener3 extends INotificationListener2
{
    void OnGeoFenceEvent(@NonNull String id, int eventType, PositionData posData);
    default void OnPlaceChanged(@NonNull List<PlaceChange> places){}
    default void OnSavedRouteChanged(@NonNull List<SavedRouteChange> routes){}
}
