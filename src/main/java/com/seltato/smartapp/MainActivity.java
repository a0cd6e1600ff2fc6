/*
 * Boots the Cordova activity, then loads the configured launch URL into its web view.
 */
package com.seltato.smartapp;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);

        loadUrl(launchUrl);
    }
}
