/*
 * Value object describing a request attempt: its number and the response code from the previous
 * attempt, which may be null.
 */
package app.request;

import kotlin.jvm.internal.Intrinsics;

public final class RetryContext {
	public final int attemptNumber;
	public final Integer previousResponseCode;

	public RetryContext(int attemptNumber, Integer previousResponseCode) {
		this.attemptNumber = attemptNumber;
		this.previousResponseCode = previousResponseCode;
	}

	public final int getAttemptNumber() {
		return this.attemptNumber;
	}

	public final Integer getPreviousResponseCode() {
		return this.previousResponseCode;
	}

	@Override
	public String toString() {
		// Prints under the label RequestExecutionContext, which is the text to search for in logs.
		return "RequestExecutionContext(attemptNumber=" + this.attemptNumber + ", previousResponseCode=" + this.previousResponseCode + ")";
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		if (!(other instanceof RetryContext)) {
			return false;
		}

		RetryContext context = (RetryContext) other;
		if (this.attemptNumber != context.attemptNumber) {
			return false;
		}

		return Intrinsics.areEqual(this.previousResponseCode, context.previousResponseCode);
	}

	@Override
	public int hashCode() {
		int result = Integer.hashCode(this.attemptNumber);
		// A null previous code hashes as 0, which agrees with equals treating two null codes as
		// equal.
		result = (31 * result) + (this.previousResponseCode != null ? this.previousResponseCode.hashCode() : 0);
		return result;
	}
}
