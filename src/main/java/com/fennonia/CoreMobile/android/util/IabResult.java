package com.fennonia.CoreMobile.android.util;

/**
 * The outcome of an in-app billing operation: a response code (0 is success, the billing API's
 * codes are positive, IabHelper's own are negative) and a message for the log.
 */
public class IabResult {
	int m_response;
	String m_message;

	public IabResult(int response, String message) {
		m_response = response;
		m_message = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return m_response == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "IabResult: " + m_message;
	}
}
