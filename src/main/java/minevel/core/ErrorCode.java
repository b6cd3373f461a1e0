/*
 * Maps numeric codes to named SDK errors: small positive values for SDK-side failures, -1 for an
 * unknown error, and HTTP status values for 204 and the 4xx and 5xx ranges. fromCode hands the
 * lookup to the shared ErrorCodeLookup, which scans the constants and falls back to Unknown.
 */
package minevel.core;

import kotlin.jvm.internal.DefaultConstructorMarker;

public enum ErrorCode {
    Unknown(-1),
    AppIdNotSet(1),
    ApplicationNotExist(2),
    FetchRemoteConfigFailed(3),
    InvalidEndpoint(4),
    InvalidParameters(5),
    ModuleNotInitialized(6),

    // NoContent
    NoContent(204),

    // BadRequest
    BadRequest(400),
    Unauthorized(401),
    Forbidden(403),
    NotFound(404),
    MethodNotAllowed(405),
    ProxyAuthenticationRequired(407),
    RequestTimeout(408),
    Conflict(409),
    Gone(410),
    LengthRequired(411),
    PreconditionFailed(412),
    PayloadTooLarge(413),
    UriTooLong(414),
    UnsupportedMediaType(415),
    RangeNotSatisfiable(416),
    ExpectationFailed(417),
    Teapot(418),
    MisdirectedRequest(421),
    UnprocessableContent(422),
    FailedDependency(424),
    TooEarly(425),
    UpgradeRequired(426),
    PreconditionRequired(428),
    TooManyRequests(429),
    RequestHeaderFieldsTooLarge(431),
    UnavailableForLegalReasons(451),

    // InternalServerError
    InternalServerError(500),
    NotImplemented(501),
    BadGateway(502),
    ServiceUnavailable(503),
    GatewayTimeout(504),
    HTTPVersionNotSupported(505),
    VariantAlsoNegotiates(506),
    InsufficientStorage(507),
    LoopDetected(508),
    NotExtended(510),
    NetworkAuthenticationRequired(511);

    public final int code;

    ErrorCode(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    /**
     * Example: fromCode(404) returns NotFound, while fromCode(999) or any other unlisted value
     * returns Unknown.
     */
    public static ErrorCode fromCode(int code) {
        return lookup.findByCode(code);
    }

    @Override
    public String toString() {
        // Appends the number to the constant name, so NotFound prints as NotFound (404).
        return super.toString() + " (" + code + ")";
    }

    public static final ErrorCodeLookup lookup = new ErrorCodeLookup(null);

    public static final class ErrorCodeLookup {
        public ErrorCodeLookup(DefaultConstructorMarker marker) {
            this();
        }

        public ErrorCodeLookup() {
        }

        /**
         * Linear scan over values() in declaration order that stops at the first match; each code
         * is listed once, so the match is unique.
         */
        public final ErrorCode findByCode(int code) {
            ErrorCode errorCode = null;

            for (final ErrorCode value : ErrorCode.values()) {
                if (value.getCode() == code) {
                    errorCode = value;
                    break;
                }
            }

            // With no match errorCode stays null and Unknown is returned instead, so callers never
            // receive null.
            if (errorCode == null) {
                return Unknown;
            }

            return errorCode;
        }

    }
}
