// Stand-in for the JD Kepler SDK's handle on an open request.
package com.kepler.jd.sdk.bean;

public class KelperTask {
}
