/*
 * Calls the host supplies: server URL, user name, and reading or replacing the token.
 */
package com;

public interface FragmentInteractionListener {
    String getUserURL();
    String getUserName();
    String getUserToken();
    void setNewToken(String token);
}
