/*
 * An ad receives the AdData parsed from a fetch through updateWithData.
 */
package com.revmob.ads.internal;

import com.revmob.client.AdData;

public interface Ad {

    void updateWithData(AdData data);
}
