// Stand-in for the AdColony SDK: the zone a request that was not filled names.
package com.adcolony.sdk;

public class AdColonyZone {
    AdColonyZone() {
    }
}
