/*
 * Adds callbacks for position updates and speed-violation count with duration.
 */
package hr.zalritro.arthur.api;

import androidx.annotation.NonNull;

public interface INotificationListener2 extends INotificationListener {
    void OnPositionData(@NonNull PositionData pos);
    void OnSpeedViolations(int count, int duration);
}
