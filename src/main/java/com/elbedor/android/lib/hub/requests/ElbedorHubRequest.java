/*
 * Base Volley request for calls to the hub, parameterised by the response class the JSON reply is
 * parsed into. The full constructor resolves the URL through the hub singleton, builds one Gson
 * instance per request and installs the inner retry policy; the shorter constructors fill in the
 * HUB service, a one-minute timeout and all three token headers. When sending, getHeaders
 * assembles headers from the hub's current tokens and getBody serialises the request object
 * itself. The retry policy reads the outer request's service and hub: a 403 from HUB invalidates
 * the access token instead of lengthening the timeout.
 */
package com.elbedor.android.lib.hub.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.Language;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.common.helpers.StringHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.entities.HubEvent;
import com.elbedor.android.lib.hub.entities.HubEventAttribute;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.responses.ElbedorHubResponse;

import io.gsonfire.DateSerializationPolicy;
import io.gsonfire.GsonFireBuilder;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The bound on ResponseType lets parseNetworkResponse call postProcessParsing on whatever was
 * parsed.
 */
public abstract class ElbedorHubRequest<ResponseType extends ElbedorHubResponse> extends Request<ResponseType> {
	protected static final String HEADER_AUTHORIZATION_KEY = "Authorization";
	/**
	 * String.format turns a token value into "Bearer " followed by that value; the same %1$s
	 * pattern is used by the other templates.
	 */
	protected static final String HEADER_AUTHORIZATION_VALUE_ACCESS_TOKEN_TEMPLATE = "Bearer %1$s";
	protected static final String HEADER_AUTHORIZATION_VALUE_REFRESH_TOKEN_TEMPLATE = "Refresh %1$s";
	protected static final String HEADER_ACCEPTLANGUAGE_KEY = "Accept-Language";
	/**
	 * First placeholder is the language, second the locale, joined by a comma and a space.
	 */
	protected static final String HEADER_ACCEPTLANGUAGE_VALUE_TEMPLATE = "%1$s, %2$s";
	protected static final String HEADER_INTERFACELANGUAGE_KEY = "Elbedor-Interface-Language";
	protected static final String HEADER_INTERFACELANGUAGE_VALUE_TEMPLATE = "%1$s";
	protected static final String HEADER_ISGUIDE_KEY = "Elbedor-Is-Guide";
	protected static final String HEADER_USERAGENT_KEY = "User-Agent";
	protected static final String HEADER_USERAGENT_VALUE_TEMPLATE = "%1$s";
	protected static final String HEADER_DEVICETOKEN_KEY = "Elbedor-Device-Token";
	protected static final String HEADER_APPINSTALLATIONTOKEN_KEY = "Elbedor-AppInstallation-Token";
	/**
	 * Only the retry policy checks this code, and only for requests aimed at
	 * ElbedorHub.Service.HUB; everywhere else a 403 goes through the ordinary retry budget.
	 */
	protected static final int HTTP_STATUS_CODE_AUTHTOKEN_INVALID = 403;

	protected Gson gson;
	protected ElbedorHub hub;

    private ElbedorHub.Service service;
	private Response.Listener<ResponseType> listener;
	private Class<ResponseType> responseTypeClass;
	/**
	 * These three flags decide which token headers getHeaders adds; each enabled one makes the
	 * request fail with AuthFailureError when the hub has no such token.
	 */
	private boolean haveAuthorizationHeader;
	private boolean haveDeviceTokenHeader;
	private boolean haveAppInstallationTokenHeader;

	protected ElbedorHubRequest(int method, String apicall, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener) {
		// Defaults to a one-minute timeout and all three token headers.
		this(method, apicall, responseTypeClass, listener, errorListener, RetryPolicy.DEFAULT_TIMEOUT_MS, true, true, true);
	}
	
	protected ElbedorHubRequest(int method, String apicall, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int initialRequestTimeout) {
		this(method, apicall, responseTypeClass, listener, errorListener, initialRequestTimeout, true, true, true);
	}

    protected ElbedorHubRequest(int method, String apicall, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, boolean haveAuthorizationHeader, boolean haveDeviceTokenHeader, boolean haveAppInstallationTokenHeader) {
        this(method, apicall, responseTypeClass, listener, errorListener, RetryPolicy.DEFAULT_TIMEOUT_MS, haveAuthorizationHeader, haveDeviceTokenHeader, haveAppInstallationTokenHeader);
    }

    protected ElbedorHubRequest(ElbedorHub.Service service, int method, String apicall, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, boolean haveAuthorizationHeader, boolean haveDeviceTokenHeader, boolean haveAppInstallationTokenHeader) {
        this(service, method, apicall, responseTypeClass, listener, errorListener, RetryPolicy.DEFAULT_TIMEOUT_MS, haveAuthorizationHeader, haveDeviceTokenHeader, haveAppInstallationTokenHeader);
    }

    protected ElbedorHubRequest(int method, String apicall, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int initialRequestTimeout, boolean haveAuthorizationHeader, boolean haveDeviceTokenHeader, boolean haveAppInstallationTokenHeader) {
        // Every constructor without an explicit service ends here and targets HUB.
        this(ElbedorHub.Service.HUB, method, apicall, responseTypeClass, listener, errorListener, initialRequestTimeout, haveAuthorizationHeader, haveDeviceTokenHeader, haveAppInstallationTokenHeader);
    }

    protected ElbedorHubRequest(ElbedorHub.Service service, int method, String apicall, Class<ResponseType> responseTypeClass, Response.Listener<ResponseType> listener, Response.ErrorListener errorListener, int initialRequestTimeout, boolean haveAuthorizationHeader, boolean haveDeviceTokenHeader, boolean haveAppInstallationTokenHeader) {
        // The URL must be known before any field is set because the Volley superclass takes it in
        // its constructor.
        super(method, ElbedorHub.getInstance().getUrl(service, apicall), errorListener);
        // Only POST and GET are logged by name; any other method is logged as its numeric Volley
        // constant.
        Logger.i("ElbedorHubRequest", (method == Request.Method.POST ? "POST" : (method == Request.Method.GET ? "GET" : method)) + ": " + ElbedorHub.getInstance().getUrl(service, apicall));
		
        this.service = service;
		this.responseTypeClass = responseTypeClass;
		this.listener = listener;
		this.haveAuthorizationHeader = haveAuthorizationHeader;
		this.haveDeviceTokenHeader = haveDeviceTokenHeader;
		this.haveAppInstallationTokenHeader = haveAppInstallationTokenHeader;

		// Dates go out as Unix seconds, and only @Expose fields are written. That keeps this base
		// class's own fields, none of which are annotated, out of the body. Attribute collections
		// get their own serializer and deserializer.
		gson = new GsonFireBuilder().dateSerializationPolicy(DateSerializationPolicy.unixTimeSeconds)
				.registerPostProcessor(HubMessage.class, new HubMessage.GsonPostProcessor())
				.registerPostProcessor(SigninRequest.class, new SigninRequest.GsonPostProcessor())
				.enableHooks(HubMessage.class)
				.createGsonBuilder()
				.excludeFieldsWithoutExposeAnnotation()
				.registerTypeAdapter(new TypeToken<Collection<HubEventAttribute>>(){}.getType(), new HubEvent.AttributeSerializer())
				.registerTypeAdapter(new TypeToken<Collection<HubEventAttribute>>(){}.getType(), new HubEvent.AttributeDeserializer())
				.create();
        hub = ElbedorHub.getInstance();
		
        // RetryPolicy is a non-static inner class, so this instance is tied to the request and can
        // read its service and hub.
        setRetryPolicy(new RetryPolicy(initialRequestTimeout));
	}
	
	@Override
	protected void deliverResponse(ResponseType response) {
		// With no listener, a successful response is parsed and then discarded.
		if(listener!=null) {
			listener.onResponse(response);
		}
	}
	
	protected void addAuthorizationHeader(Map<String, String> headers) throws AuthFailureError {
		String authToken = hub.getAccessToken();
		// A null or empty token aborts the request before anything is sent; Volley passes the
		// AuthFailureError to the error listener.
		if(StringHelper.isEmpty(authToken)) throw new AuthFailureError("Could not get an access token");
		headers.put(HEADER_AUTHORIZATION_KEY, String.format(HEADER_AUTHORIZATION_VALUE_ACCESS_TOKEN_TEMPLATE, authToken));
	}
	
	protected void addUserAgentHeader(Map<String, String> headers) {
		headers.put(HEADER_USERAGENT_KEY, String.format(HEADER_USERAGENT_VALUE_TEMPLATE, hub.getUserAgent()));
	}
	
	protected void addLanguageHeaders(Map<String, String> headers) {
		Language language = DeviceHelper.getCurrentLanguage();
		// If the language were "en" and the locale "en_US", the header would read "en, en_US".
		headers.put(HEADER_ACCEPTLANGUAGE_KEY, String.format(HEADER_ACCEPTLANGUAGE_VALUE_TEMPLATE, language.getLang(), language.getLocale()));
		headers.put(HEADER_INTERFACELANGUAGE_KEY, String.format(HEADER_INTERFACELANGUAGE_VALUE_TEMPLATE, language.getUiLang()));
	}
	
	protected void addIsGuideHeader(Map<String, String> headers) {
		// The value is the literal text "true" or "false".
		headers.put(HEADER_ISGUIDE_KEY, ElbedorBuildConfig.isGuideApp() ? "true" : "false");
	}
	
	protected void addDeviceTokenHeader(Map<String, String> headers) throws AuthFailureError {
		String deviceToken = hub.getDeviceToken();
		if(StringHelper.isEmpty(deviceToken)) throw new AuthFailureError("Could not get a deviceToken");
		headers.put(HEADER_DEVICETOKEN_KEY, deviceToken);
	}
	
	protected void addAppInstallationTokenHeader(Map<String, String> headers) throws AuthFailureError {
		String appInstallationToken = hub.getAppInstallationToken();
		if(StringHelper.isEmpty(appInstallationToken)) throw new AuthFailureError("Could not get an appInstallationToken");
		headers.put(HEADER_APPINSTALLATIONTOKEN_KEY, appInstallationToken);
	}
	
	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		// A fresh map is built on each call, so the headers always carry whatever tokens the hub
		// holds at that moment.
		Map<String, String> headers = new HashMap<>();
		addUserAgentHeader(headers);
		addLanguageHeaders(headers);
		addIsGuideHeader(headers);

		// The three unconditional headers are added first; after that, the first missing token
		// throws, and later token headers are never added.
		if(haveAuthorizationHeader) {
			addAuthorizationHeader(headers);
		}
		if(haveDeviceTokenHeader) {
			addDeviceTokenHeader(headers);
		}
		if(haveAppInstallationTokenHeader) {
			addAppInstallationTokenHeader(headers);
		}

		return headers;
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// Subclasses supply the body by declaring @Expose fields. For example,
		// UpsyncUserTimezoneRequest with an offset of 2 sends {"gmtOffset":2.0}. The bytes use the
		// platform default charset.
		String body = gson.toJson(this);
		return body.getBytes();
	}
	
	@Override
	protected Response<ResponseType> parseNetworkResponse(NetworkResponse response) {
		String jsonString;
		try {
			// HttpHeaderParser takes the charset from the Content-Type header and falls back to
			// ISO-8859-1 when none is given.
			jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// A charset name Java does not recognise drops back to the platform default encoding.
			jsonString = new String(response.data);
		}
		// Gson returns null for an empty body, so the listener can receive a null success result.
		ResponseType parsed = gson.fromJson(jsonString, responseTypeClass);
		// The response gets the same Gson instance for any follow-up parsing it performs.
		if(parsed!=null) parsed.postProcessParsing(gson);
		return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
	}

	@Override
	protected VolleyError parseNetworkError(VolleyError volleyError) {
		return super.parseNetworkError(volleyError);
	}

	@Override
	public void deliverError(VolleyError error) {
		super.deliverError(error);
	}

	/**
	 * Keeps two separate budgets: ordinary failures grow the timeout, while HUB 403s only spend
	 * token retries and leave the timeout unchanged.
	 */
	public class RetryPolicy implements com.android.volley.RetryPolicy {
        /**
         * 1 × 60 × 1000 = 60000 ms.
         */
        public static final int DEFAULT_TIMEOUT_MS = 1 * 60 * 1000;
		public static final int DEFAULT_MAX_RETRIES = 1;
        public static final int DEFAULT_MAX_TOKEN_RETRIES = 1;
		public static final float DEFAULT_BACKOFF_MULT = 1f;

		/** The current timeout in milliseconds. */
		private int mCurrentTimeoutMs;

		/** The current retry count. */
		private int mCurrentRetryCount = 0;

		/** The current token retry count. */
		private int mCurrentTokenRetryCount = 0;

		/** The maximum number of retries. */
		private final int mMaxNumRetries;

		/** The maximum number of retries for token errors. */
		private final int mMaxNumTokenRetries;

		/** The backoff multiplier for the policy. */
		private final float mBackoffMultiplier;

		/**
		 * Constructs a new retry policy using the default timeouts.
		 */
		public RetryPolicy() {
			this(DEFAULT_TIMEOUT_MS);
		}

		/**
		 * Constructs a new retry policy.
		 *
		 * @param initialTimeoutMs Timeout in milliseconds.
		 */
		public RetryPolicy(int initialTimeoutMs) {
            this(initialTimeoutMs, DEFAULT_MAX_RETRIES, DEFAULT_MAX_TOKEN_RETRIES, DEFAULT_BACKOFF_MULT);
		}

		/**
		 * Constructs a new retry policy.
		 *
		 * @param initialTimeoutMs   Timeout in milliseconds.
		 * @param maxNumRetries      How many retries can be attempted.
		 * @param maxNumTokenRetries How many retries can be attempted after an invalid access token.
		 * @param backoffMultiplier  Factor by which the timeout grows on each retry.
		 */
		public RetryPolicy(int initialTimeoutMs, int maxNumRetries, int maxNumTokenRetries, float backoffMultiplier) {
			mCurrentTimeoutMs = initialTimeoutMs;
			mMaxNumRetries = maxNumRetries;
			mMaxNumTokenRetries = maxNumTokenRetries;
			mBackoffMultiplier = backoffMultiplier;
		}

		/** {@inheritDoc} */
		@Override
		public int getCurrentTimeout() {
			return mCurrentTimeoutMs;
		}

		/** {@inheritDoc} */
		@Override
		public int getCurrentRetryCount() {
			return mCurrentRetryCount;
		}

		/** {@inheritDoc} */
		@Override
		public void retry(VolleyError error) throws VolleyError {
			// All four conditions must hold; a missing network response, such as a timeout, falls
			// through to the ordinary retry path.
			if(service == ElbedorHub.Service.HUB && error != null && error.networkResponse != null && error.networkResponse.statusCode == HTTP_STATUS_CODE_AUTHTOKEN_INVALID) {
				mCurrentTokenRetryCount++;
				// With the default maximum of 1, the first 403 raises the count to 1 and the
				// request is retried; a second 403 raises it to 2 and the error is rethrown.
				if (!hasTokenAttemptRemaining()) {
					throw error;
				}
                // The retried attempt rebuilds its headers, so addAuthorizationHeader asks the hub
                // for the access token again.
                hub.invalidateAccessToken();
			} else {
                mCurrentRetryCount++;
                if (!hasAttemptRemaining()) {
                    throw error;
                }
                // The compound assignment narrows the float result back to int. With the default
                // multiplier of 1, a 60000 ms timeout becomes 120000 ms.
                mCurrentTimeoutMs += (mCurrentTimeoutMs * mBackoffMultiplier);
			}
		}

		/**
		 * Returns true if this policy has attempts remaining, false otherwise.
		 */
		protected boolean hasAttemptRemaining() {
			// Using <= allows exactly maxNumRetries retries after the first attempt.
			return mCurrentRetryCount <= mMaxNumRetries;
		}
		
		/**
		 * Returns true if this policy has token attempts remaining, false otherwise.
		 */
		protected boolean hasTokenAttemptRemaining() {
			return mCurrentTokenRetryCount <= mMaxNumTokenRetries;
		}
	}
}
