/*
 * Holds an ad's click URL, which is set once at construction.
 */
package com.revmob.client;

public class AdData {

    private String clickUrl;

    public AdData(String clickUrl) {
        this.clickUrl = clickUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
