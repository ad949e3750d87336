// Stand-in for Google Play services' Task: the finished result of a Play services call, or the
// exception it failed with.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract TResult getResult();

    public abstract <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X;

    public abstract Exception getException();
}
