package com.elbedor.android.lib.hub.responses;

/**
 * Empty hub response that can be used when you are not interested in the response.
 */
public class EmptyHubResponse extends ElbedorHubResponse {
}
