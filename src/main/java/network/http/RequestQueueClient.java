/*
 * Runs HTTP requests one after another on a single background thread. get and post wrap their
 * arguments in a RemoteRequest and offer it to a blocking queue. The thread started in the
 * constructor takes each request in queue order and calls send before taking the next. send builds
 * the request, executes it and sorts the outcome into a response or error callback. Callbacks are
 * handed to runOnExecutor, which uses the given Executor or, when there is none, runs them
 * directly on the queue thread.
 */
package network.http;

import android.util.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CertPathValidatorException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.jvm.internal.Reflection;
import kotlin.text.StringsKt;

import org.json.JSONException;
import org.json.JSONObject;

import request.HttpResponse;
import request.RequestBuilder;

public final class RequestQueueClient implements HttpClient {

    /**
     * May be null; runOnExecutor then invokes callbacks inline on the queue thread, so a slow
     * callback holds up every queued request.
     */
    public final Executor executor;
    /**
     * LinkedBlockingQueue never yields null, so the null check does not end the loop. The thread
     * stops only when take throws, for example InterruptedException on interrupt, which is
     * rethrown through sneakyThrow.
     */
    public final Thread thread;
    /**
     * Created with the default capacity of Integer.MAX_VALUE, so offer in get and post practically
     * never rejects a request.
     */
    public final LinkedBlockingQueue<RemoteRequest> queue;

    public static final Companion companion = new Companion( null );
    /**
     * Holds the simple name of the HttpClient interface, not of this class. It serves as the log
     * tag and the thread name.
     */
    public static final String TAG = Reflection.getOrCreateKotlinClass( HttpClient.class ).getSimpleName();

    public RequestQueueClient( Executor executor ) {
        this.executor = executor;
        this.queue = new LinkedBlockingQueue();
        // queue and executor are assigned before the thread starts because processQueue reads
        // queue at once.
        this.thread = new Thread( () -> processQueue( this ) );
        this.thread.setName( TAG );
        this.thread.start();
    }

    public RequestQueueClient( Executor executor, int mask, DefaultConstructorMarker marker ) {
        // Setting mask bit 1 drops the given executor in favour of null.
        this( ( mask & 1 ) != 0 ? null : executor );
    }

    /**
     * No executor: callbacks run on the queue thread.
     */
    public RequestQueueClient() {
        this( null );
    }

    public static final String getTAG() {
        return TAG;
    }

    public static final void processQueue( final RequestQueueClient client ) {
        try {
            Intrinsics.checkNotNullParameter( client, "this$0" );
            // Holds the current request so the catch block can still log and report the request
            // that failed.
            Ref.ObjectRef session = new Ref.ObjectRef();
            session.element = client.queue.take();

            while ( session.element != null ) {
                try {
                    Log.d( TAG, "Making request: " + ( (RemoteRequest) session.element ).getMethod() + " " + ( (RemoteRequest) session.element ).getUrl() );
                    Object current = session.element;
                    Intrinsics.checkNotNullExpressionValue( current, "session" );

                    // Mask 1 forces a null builder, so send builds the request from the stored
                    // method, body and url.
                    RemoteRequest.sendWithDefaults( (RemoteRequest) current, null, 1, null );
                } catch ( final Throwable throwable ) {
                    Log.e( TAG, "Failed to request: " + ( (RemoteRequest) session.element ).getMethod() + " " + ( (RemoteRequest) session.element ).getUrl(), throwable );
                    // The loop may move on to the next session before the callback runs
                    final RemoteRequest failed = (RemoteRequest) session.element;
                    client.runOnExecutor( () -> {
                        failed.getError().invoke( throwable );
                        return Unit.INSTANCE;
                    } );
                }
                Log.d( TAG, "Taking next session..." );
                session.element = client.queue.take();
            }
        } catch ( Throwable undeclared ) {
            throw sneakyThrow( undeclared );
        }
    }

    /**
     * RemoteRequest uses this so each result reaches the client's runOnExecutor.
     */
    public static final void deliverResult( RequestQueueClient client, Function0 callback ) {
        client.runOnExecutor( callback );
    }

    /**
     * Runs on the executor's thread when an executor is set.
     */
    public static final void runCallback( Function0 callback ) {
        Intrinsics.checkNotNullParameter( callback, "$tmp0" );
        callback.invoke();
    }

    @Override
    public void post( String url, Map headers, JSONObject body, Function2 response, Function1 error, Integer connectTimeout, Integer readTimeout ) {
        Intrinsics.checkNotNullParameter( url, "url" );
        Intrinsics.checkNotNullParameter( response, "response" );
        Intrinsics.checkNotNullParameter( error, "error" );
        RemoteRequest request = new RemoteRequest( "POST", url, headers, body, response, error, connectTimeout, readTimeout );
        // Returns at once; the outcome arrives later through response or error after the queue
        // thread reaches this request.
        this.queue.offer( request );
    }

    @Override
    public void get( String url, Map headers, Function2 response, Function1 error, Integer connectTimeout, Integer readTimeout ) {
        Intrinsics.checkNotNullParameter( url, "url" );
        Intrinsics.checkNotNullParameter( response, "response" );
        Intrinsics.checkNotNullParameter( error, "error" );
        // GET requests always carry a null body.
        RemoteRequest request = new RemoteRequest( "GET", url, headers, null, response, error, connectTimeout, readTimeout );
        this.queue.offer( request );
    }

    /**
     * The catch keeps the queue thread alive. Without an executor it logs exceptions thrown by the
     * callback itself; with one it logs failures of execute such as a rejected task. In the
     * rejected case that request gets no callback at all.
     */
    public final void runOnExecutor( Function0 callback ) {
        try {
            Executor localExecutor = this.executor;

            if ( localExecutor != null ) {
                localExecutor.execute( () -> runCallback( callback ) );
            } else {
                callback.invoke();
            }
        } catch ( Throwable throwable ) {
            Log.e( TAG, "Failed to dispatch result.", throwable );
        }
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T {
        throw (T) thrown;
    }

    public static final class Companion {
        public Companion( DefaultConstructorMarker marker ) {
            this();
        }

        public Companion() {
        }
    }

    /**
     * This is an inner class rather than static, so send can hand results to its owning client
     * through RequestQueueClient.this.
     */
    public final class RemoteRequest {

        public final String method;
        public final String url;
        public final Map headers;
        public final JSONObject body;
        public final Function2 response;
        public final Function1 error;
        public final Integer connectTimeout;
        public final Integer readTimeout;


        /**
         * method, url, response and error must be non-null; headers, body and both timeouts may be
         * null.
         */
        public RemoteRequest( String method, String url, Map headers, JSONObject body, Function2 response, Function1 error, Integer connectTimeout, Integer readTimeout ) {
            Intrinsics.checkNotNullParameter( method, "method" );
            Intrinsics.checkNotNullParameter( url, "url" );
            Intrinsics.checkNotNullParameter( response, "response" );
            Intrinsics.checkNotNullParameter( error, "error" );
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
            this.response = response;
            this.error = error;
            this.connectTimeout = connectTimeout;
            this.readTimeout = readTimeout;
        }

        public final String getMethod() {
            return this.method;
        }

        public final String getUrl() {
            return this.url;
        }

        public final Function1 getError() {
            return error;
        }

        public final Function2 getResponse() {
            return response;
        }

        public static void sendWithDefaults( RequestQueueClient.RemoteRequest request, RequestBuilder builder, int mask, Object marker ) {
            // Mask bit 1 discards the given builder, so send creates one from the stored fields.
            if ( ( mask & 1 ) != 0 ) {
                builder = null;
            }

            request.send( builder );
        }

        public final void send( RequestBuilder req ) {
            // With no builder, the stored method gives a GET or a JSON POST (a null body posts
            // nothing). Caller headers are added after that content type.
            if ( req == null ) {
                // The match is exact and case-sensitive, so any other method string, including
                // "get", takes the POST branch.
                if ( "GET".equals( this.method ) ) {
                    req = RequestBuilder.get( this.url );
                } else {
                    req = RequestBuilder.post( this.url, this.body ).header( "Content-Type", "application/json" );
                }
            }

            // Timeouts and headers are applied whether the builder was passed in or built above. A
            // null timeout leaves the builder's own setting untouched.
            Integer timeout = this.connectTimeout;
            if ( timeout != null ) {
                req.connectTimeout( timeout );
            }

            timeout = this.readTimeout;
            if ( timeout != null ) {
                req.readTimeout( timeout );
            }

            Map requestHeaders = this.headers;
            if ( requestHeaders != null ) {
                Iterable keys = requestHeaders.keySet();
                if ( keys != null ) {
                    Iterator iterator = keys.iterator();

                    while ( iterator.hasNext() ) {
                        Object key = iterator.next();
                        // Each value is fetched by key and cast to String, so a non-String value
                        // throws ClassCastException and ends up in processQueue's catch.
                        req.header( (String) key, (String) this.headers.get( key ) );
                    }
                }
            }

            HttpResponse res = req.execute();
            int code = res.getCode();

            // A code of -1 is handled as having no HTTP status. The response text is then matched
            // against the exception names in exceptionForName.
            if ( code != -1 ) {
                // Only 200 counts as success; for example 204 or 404 go to error as an
                // HttpStatusException built from code and response text.
                if ( code != 200 ) {
                    Log.e( RequestQueueClient.getTAG(), "Unexpected HTTP status: " + res.getCode() + " " + res.getResponseText() );
                    RequestQueueClient.deliverResult( RequestQueueClient.this, () -> {
                        Function1 callback = this.getError();
                        int status = res.getCode();
                        String text = res.getResponseText();
                        Intrinsics.checkNotNullExpressionValue( text, "res.responseText" );
                        callback.invoke( new HttpClient.HttpStatusException( status, text ) );
                        return Unit.INSTANCE;
                    } );
                } else {
                    String text = res.getResponseText();
                    // A 200 with a null or whitespace-only body calls response with a null JSON
                    // object and the response headers.
                    if ( text == null || StringsKt.isBlank( text ) ) {
                        RequestQueueClient.deliverResult( RequestQueueClient.this, () -> {
                            this.getResponse().invoke( null, res.getHeaders() );
                            return Unit.INSTANCE;
                        } );
                    } else {
                        // A 200 body that is exactly one of the known exception names, such as
                        // "IOException", becomes that exception and goes to error, not response.
                        Throwable exception = this.exceptionForName( res.getResponseText() );
                        if ( exception != null ) {
                            RequestQueueClient.deliverResult( RequestQueueClient.this, () -> {
                                this.getError().invoke( exception );
                                return Unit.INSTANCE;
                            } );
                        } else {
                            final RequestQueueClient client = RequestQueueClient.this;

                            try {
                                // Text that is not a JSON object, such as a JSON array, throws
                                // JSONException here and is reported to error.
                                final JSONObject json = new JSONObject( res.getResponseText() );

                                RequestQueueClient.deliverResult( client, () -> {
                                    this.getResponse().invoke( json, res.getHeaders() );
                                    return Unit.INSTANCE;
                                } );
                            } catch ( final JSONException jsonException ) {
                                Log.e( RequestQueueClient.getTAG(), "Invalid JSON response: " + res.getResponseText() );
                                RequestQueueClient.deliverResult( client, () -> {
                                    this.getError().invoke( jsonException );
                                    return Unit.INSTANCE;
                                } );
                            }
                        }
                    }
                }
            } else {
                final RequestQueueClient client = RequestQueueClient.this;

                Throwable exception = this.exceptionForName( res.getResponseText() );
                if ( exception == null ) {
                    // Text that names no known exception is wrapped as an ErrorMessageException
                    // with that text as its message.
                    Log.e( RequestQueueClient.getTAG(), "Unknown error: " + res.getResponseText() );
                    RequestQueueClient.deliverResult( client, () -> {
                        Function1 callback = this.getError();
                        String text = res.getResponseText();
                        Intrinsics.checkNotNullExpressionValue( text, "res.responseText" );
                        callback.invoke( new HttpClient.ErrorMessageException( text ) );
                        return Unit.INSTANCE;
                    } );
                } else {
                    Intrinsics.checkNotNullExpressionValue( req, "req" );
                    // shouldRetry always returns false, so every recognised exception is
                    // delivered. If it returned true, no callback would run and nothing here would
                    // queue the request again.
                    if ( !this.shouldRetry( exception, req ) ) {
                        RequestQueueClient.deliverResult( client, () -> {
                            this.getError().invoke( exception );
                            return Unit.INSTANCE;
                        } );
                    }
                }
            }
        }

        public final boolean shouldRetry( Throwable exception, RequestBuilder request ) {
            return false;
        }

        // Maps an exception name reported as response text to a new instance of it
        public final Throwable exceptionForName( String name ) {
            if ( name != null ) {
                // Each case value is compared with name.hashCode() and then confirmed with equals,
                // so other text that shares a hash still returns null. The new instances carry no
                // message or cause.
                switch ( name.hashCode() ) {
                    case -1482501687:
                        if ( name.equals( "IOException" ) ) {
                            return new IOException();
                        }
                        break;
                    case -1464557178:
                        if ( name.equals( "CertPathValidatorException" ) ) {
                            return new CertPathValidatorException();
                        }
                        break;
                    case 802781915:
                        if ( name.equals( "MalformedURLException" ) ) {
                            return new MalformedURLException();
                        }
                        break;
                    case 1737297570:
                        if ( name.equals( "OutOfMemoryError" ) ) {
                            return new OutOfMemoryError();
                        }
                }
            }

            return null;
        }
    }
}
