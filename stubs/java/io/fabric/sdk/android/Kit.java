/*
 * Stand-in for Fabric's SDK (io.fabric.sdk:fabric), which can't be had here: a component that
 * Fabric.with sets up once, for the whole process.
 */
package io.fabric.sdk.android;

public abstract class Kit<Result> {

    /** Sets the kit up; Fabric.with calls it once, on the caller's thread. */
    protected abstract Result doInBackground();
}
