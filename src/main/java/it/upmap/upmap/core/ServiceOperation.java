package it.upmap.upmap.core;

/**
 * Wraps the listener of a Service call. The listener is called synchronously on the thread that
 * completes the operation; a null listener is ignored.
 */
public class ServiceOperation {

    private OnServiceOperationListener mListener;
    private OnServiceOperationResponseListener mResponseListener;

    public ServiceOperation(OnServiceOperationListener listener) {
        mListener = listener;
    }

    public ServiceOperation(OnServiceOperationResponseListener listener) {
        mResponseListener = listener;
    }

    public void didCompleteServiceOperation(boolean success, String message, Object result) {
        if (mListener != null) {
            mListener.OnServiceOperationComplete(success, message, result);
        } else if (mResponseListener != null) {
            // no HTTP response code is known here
            mResponseListener.OnServiceOperationComplete(success, message, result, 0);
        }
    }

    public void didCompleteServiceOperation(boolean success, String message, Object result, int responseCode) {
        if (mResponseListener != null) {
            mResponseListener.OnServiceOperationComplete(success, message, result, responseCode);
        } else if (mListener != null) {
            mListener.OnServiceOperationComplete(success, message, result);
        }
    }

    public interface OnServiceOperationListener {
        void OnServiceOperationComplete(boolean success, String message, Object result);
    }

    public interface OnServiceOperationResponseListener {
        void OnServiceOperationComplete(boolean success, String message, Object result, int responseCode);
    }
}
