/*
 * Callback with a single method that hands a User object to whoever implements it.
 */
package it.taltemex.mwm.Interfaces;

import it.taltemex.mwm.Model.User;

public interface CallBackUser {
    void getUserObject(User user);
}
