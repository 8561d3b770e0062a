/*
 * Profile interstitial whose save routine always passes false to the inherited overload.
 */
package com.sylevia.firstbase.browsing;

import com.sylevia.firstbase.BaseProfileInterstitial;

public class BrowsingProfileInterstitialActivity extends BaseProfileInterstitial {
    
    @Override
    public void saveUserProfile() {
        saveUserProfile(false);
    }
    
}
