/*
 * Callbacks that deliver a route, turn advice, speed limits and speed-camera alerts.
 */
package hr.zalritro.arthur.api;

import androidx.annotation.NonNull;

public interface INotificationListener {
    void OnRoute(@NonNull Route route);
    void OnAdvice(@NonNull Advice advice);
    void OnSpeedLimit(int kmh);
    void OnSpeedCamera(int type, int speed_limit);
}
