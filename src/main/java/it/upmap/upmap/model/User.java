package it.upmap.upmap.model;

import com.google.gson.annotations.Expose;
import com.orm.SugarRecord;

/**
 * The logged user, read from the root of the profileLight object. Stored in table USER.
 */
public class User extends SugarRecord {

    // an integer written as a string
    @Expose
    public String userId;

    // the user's e-mail
    @Expose
    public String userName;

    public User() {
    }

    /**
     * Readies the record read from the profile for storing: the profile's nested arrays
     * (motorcyclesDevices, mappings) are stored by Service in their own tables and are not read
     * here, so only the user's own values are normalised.
     */
    public void processDataToStore() {
        if (userId != null) {
            userId = userId.trim();
        }
        if (userName != null) {
            userName = userName.trim();
        }
    }
}
