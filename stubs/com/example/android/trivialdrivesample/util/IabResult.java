// Stand-in for Google Play's billing helper (no store answers here): the result of one billing step.
package com.example.android.trivialdrivesample.util;

public class IabResult {
    private final int mResponse;
    private final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() { return mResponse; }
    public boolean isSuccess() { return mResponse == IabHelper.RESULT_OK; }
    public boolean isFailure() { return !isSuccess(); }

    /**
     * Shows the raw code, where the real class shows its description.
     */
    @Override
    public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
