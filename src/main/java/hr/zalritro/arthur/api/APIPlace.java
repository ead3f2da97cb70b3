/*
 * Holds only PlaceKind, a source-retained IntDef that lets tools check an int is one of the five
 * API place constants; nothing can be instantiated.
 */
package hr.zalritro.arthur.api;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Kinds of saved places that get_places takes.
 */
public final class APIPlace {
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {API.SAVED_DEST_RECENT, API.SAVED_DEST_FAVORITE, API.HOME, API.WORK, API.SAVED_DEST_ALL})
    public @interface PlaceKind {}

    private APIPlace() {}
}
