// Stand-in for the JD Kepler SDK's callback on opening the JD app; status 1 means opened.
package com.kepler.jd.Listener;

public interface OpenAppAction {

    int OpenAppAction_result_APP = 1;
    int OpenAppAction_result_NoJDAPP = 3;

    void onStatus(int status);
}
