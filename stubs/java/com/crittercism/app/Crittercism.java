/*
 * Stand-in for com.crittercism.app.Crittercism, the agent of the Crittercism crash-report service.
 * The served agent refuses the placeholder app id that AppLauncher passes and there is no
 * crash-report server here, so this one accepts the call and reports nothing.
 */
package com.crittercism.app;

import android.content.Context;

public class Crittercism {

    public static synchronized void initialize(Context context, String appId) {
    }
}
