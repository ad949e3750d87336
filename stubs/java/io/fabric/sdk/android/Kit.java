// Stand-in for Fabric's Kit: a component that Fabric.with installs once in the app.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit<Result> {

    protected abstract Result onInstall(Context context);
}
