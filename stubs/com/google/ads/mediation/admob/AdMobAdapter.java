// Stand-in for Google's ad SDK, which no registry here serves: only names the network whose
// extras a request carries.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
