/*
 * The failure callback gets a text that starts with its reason, such as Ad server request failed.
 */
package com.revmob;

/**
 * Told by an ad whether its load succeeded.
 */
public interface RevMobAdsListener {

    void onRevMobAdReceived();

    void onRevMobAdNotReceived(String message);
}
