/*
 * Immutable description of one HTTP request: an id, a description, the target url, a header map,
 * the body bytes and an optional content type. It has value-style toString, equals and hashCode,
 * and a RequestInterceptor returns one of these.
 */
package app.request;

import java.util.Arrays;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

public final class HttpRequest {
	public final String id;
	public final String description;
	public final String url;
	public final Map headers;
	public final byte[] body;
	public final String contentType;

	/**
	 * Every argument except contentType must be non-null. headers and body are stored as passed,
	 * without a copy, so later changes to them show through this object.
	 */
	public HttpRequest(String id, String description, String url, Map headers, byte[] body, String contentType) {
		Intrinsics.checkNotNullParameter(id, "id");
		Intrinsics.checkNotNullParameter(description, "description");
		Intrinsics.checkNotNullParameter(url, "url");
		Intrinsics.checkNotNullParameter(headers, "headers");
		Intrinsics.checkNotNullParameter(body, "body");
		this.id = id;
		this.description = description;
		this.url = url;
		this.headers = headers;
		this.body = body;
		this.contentType = contentType;
	}

	public final byte[] getBody() {
		return this.body;
	}

	public final String getContentType() {
		return this.contentType;
	}

	public final String getDescription() {
		return this.description;
	}

	public final Map getHeaders() {
		return this.headers;
	}

	public final String getId() {
		return this.id;
	}

	public final String getUrl() {
		return this.url;
	}

	@Override
	public String toString() {
		// The body prints as a list of signed byte values, for example [72, 105] for the text Hi,
		// not as text.
		return "Request(id=" + this.id + ", description=" + this.description + ", url=" + this.url + ", headers=" + this.headers + ", body=" + Arrays.toString(this.body) + ", contentType=" + this.contentType + ")";
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (!(other instanceof HttpRequest)) {
			return false;
		}

		HttpRequest request = (HttpRequest) other;
		if (!Intrinsics.areEqual(this.id, request.id)) {
			return false;
		}

		if (!Intrinsics.areEqual(this.description, request.description)) {
			return false;
		}

		if (!Intrinsics.areEqual(this.url, request.url)) {
			return false;
		}

		if (!Intrinsics.areEqual(this.headers, request.headers)) {
			return false;
		}

		if (!Intrinsics.areEqual(this.body, request.body)) {
			return false;
		}

		return Intrinsics.areEqual(this.contentType, request.contentType);
	}

	@Override
	public int hashCode() {
		// Combines fields in declaration order with the usual multiplier of 31; the body is hashed
		// by its content, and a null contentType counts as 0.
		int result = this.id.hashCode();
		result = 31 * result + this.description.hashCode();
		result = 31 * result + this.url.hashCode();
		result = 31 * result + this.headers.hashCode();
		result = 31 * result + Arrays.hashCode(this.body);

		result = 31 * result + (this.contentType != null ? this.contentType.hashCode() : 0);

		return result;
	}
}
