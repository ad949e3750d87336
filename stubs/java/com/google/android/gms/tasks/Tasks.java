// Stand-in for Google Play services' Tasks: makes finished Tasks from a result or an exception.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<>(result, null);
    }

    /**
     * A null exception is not checked here, so it gives a successful task with a null result,
     * unlike Play services, whose forException rejects null.
     */
    public static <TResult> Task<TResult> forException(Exception exception) {
        return new CompletedTask<>(null, exception);
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final TResult mResult;
        private final Exception mException;

        CompletedTask(TResult result, Exception exception) {
            mResult = result;
            mException = exception;
        }

        @Override
        public boolean isSuccessful() {
            return mException == null;
        }

        @Override
        public TResult getResult() {
            if (mException != null) throw new RuntimeExecutionException(mException);
            return mResult;
        }

        @Override
        public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
            if (mException != null) {
                if (exceptionType.isInstance(mException)) throw exceptionType.cast(mException);
                throw new RuntimeExecutionException(mException);
            }
            return mResult;
        }

        @Override
        public Exception getException() {
            return mException;
        }
    }
}
