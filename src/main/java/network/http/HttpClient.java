/*
 * Declares an HTTP client contract whose get and post report results through callbacks rather than
 * return values: a response callback gets a JSON object and the header map, and an error callback
 * gets a Throwable. Two exception types carry errors that are not plain exceptions: a free-text
 * message, or a status code with its text. HttpClientDefaults holds static helpers that null out
 * chosen timeouts by bit mask before forwarding to the real get or post.
 */
package network.http;

import java.util.List;
import java.util.Map;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public interface HttpClient {
    /**
     * Both timeouts are boxed Integers, so null is allowed and means the implementation picks its
     * own timeout.
     */
    void post(String url, Map<String, String> headers, JSONObject body, Function2<? super JSONObject, ? super Map<String, List<String>>, Unit> response, Function1<? super Throwable, Unit> error, Integer connectTimeout, Integer readTimeout);

    public static final class ErrorMessageException extends Exception {
        private static String checkMessage( String message ) {
            // The check runs inside the super argument, so a null message fails before the
            // exception is built, naming the parameter "message".
            Intrinsics.checkNotNullParameter( message, "message" );
            return message;
        }


        public ErrorMessageException( String message ) {
            super( checkMessage( message ) );
        }
    }

    void get(String url, Map<String, String> headers, Function2<? super JSONObject, ? super Map<String, List<String>>, Unit> response, Function1<? super Throwable, Unit> error, Integer connectTimeout, Integer readTimeout);

    public static final class HttpStatusException extends Exception {
        public final int statusCode;
        public final String statusMessage;

        private static final String checkStatusMessage( String statusMessage ) {
            // A null status text fails here, before super runs, and the error names the parameter
            // "status".
            Intrinsics.checkNotNullParameter( statusMessage, "status" );
            return statusMessage;
        }


        public final int getStatusCode() {
            return statusCode;
        }

        public final String getStatusMessage() {
            return statusMessage;
        }


        public HttpStatusException( int statusCode, String statusMessage ) {
            // The exception message joins code and text with one space, so 404 with "Not Found"
            // gives "404 Not Found".
            super( statusCode + " " + checkStatusMessage( statusMessage ) );
            this.statusCode = statusCode;
            this.statusMessage = statusMessage;
        }
    }

    abstract class HttpClientDefaults {
        /**
         * Bits in mask count get's parameters from url at 0, so bit 16 is connectTimeout and bit
         * 32 is readTimeout. For example, mask 48 forwards both timeouts as null. Any non-null
         * marker throws instead of forwarding.
         */
        public static void getDefault( HttpClient client, String url, Map headers, Function2 response, Function1 error, Integer connectTimeout, Integer readTimeout, int mask, Object marker ) {
            if ( marker != null ) {
                throw new UnsupportedOperationException( "Super calls with default arguments not supported in this target, function: get" );
            } else {
                if ( (mask & 16) != 0 ) {
                    connectTimeout = null;
                }

                if ( (mask & 32) != 0 ) {
                    readTimeout = null;
                }

                client.get( url, headers, response, error, connectTimeout, readTimeout );
            }
        }

        public static void postDefault( HttpClient client, String url, Map headers, JSONObject body, Function2 response, Function1 error, Integer connectTimeout, Integer readTimeout, int mask, Object marker ) {
            if ( marker != null ) {
                throw new UnsupportedOperationException( "Super calls with default arguments not supported in this target, function: post" );
            } else {
                // The bits are one place higher than in getDefault because body takes a slot: 32
                // clears connectTimeout and 64 clears readTimeout.
                if ( (mask & 32) != 0 ) {
                    connectTimeout = null;
                }

                if ( (mask & 64) != 0 ) {
                    readTimeout = null;
                }

                client.post( url, headers, body, response, error, connectTimeout, readTimeout );
            }
        }
    }
}
