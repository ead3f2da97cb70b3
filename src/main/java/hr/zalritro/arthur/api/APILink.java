package hr.zalritro.arthur.api;

import org.json.JSONObject;

/**
 * Generic link for API communication.
 */

public interface APILink {

    /**
     * Link to process response and return json object.
     * @param response response received from this link
     * @return processed response as json object
     */
    JSONObject processResponse(Object response);

    /**
     * Execute synchronously or asynchronously the request passed by certain link
     * @param isSyncRequest true if it is sync, false if it is not
     * @param req JSONObject request
     * @return APIAsyncRequest with result set inside or not, depending on the state of result.
     */
    APIAsyncRequest exec(boolean isSyncRequest, APIAsyncRequest req);

    /**
     * Open connection and start receiving events
     */
    void open();


    /**
     * Close connection and stop receiving events
     */
    void close();

    /**
     * Enable/ disable hibernation of the link
     * @param hibernate true if it for hibernation, false otherwise
     */
    default void hibernate(boolean hibernate) {}

    /**
     * Returns whether the link is connected
     * @returns true if connected, false otherwise
     */
    default boolean connected() { return true; };

    /**
     * Sets listener that will be notified if the connection died.
     * @param ld object to be notified for connection drop
     */
    default void setOnLinkDied(LinkDied ld) { }
}
