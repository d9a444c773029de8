// Stand-in for the JD Kepler SDK's extra parameters on an open request.
package com.kepler.jd.sdk.bean;

public class KeplerAttachParameter {
}
