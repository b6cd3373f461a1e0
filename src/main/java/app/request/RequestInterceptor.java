/*
 * Hook that builds the HttpRequest for an attempt from its inputs.
 */
package app.request;

import app.network.RequestBuilder;

import java.util.List;

public interface RequestInterceptor {
	HttpRequest intercept(RequestBuilder builder, RetryContext context, List messages, byte[] body);
}
