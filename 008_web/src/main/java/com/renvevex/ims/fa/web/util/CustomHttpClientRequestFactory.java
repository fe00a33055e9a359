package com.renvevex.ims.fa.web.util;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

/**
 * Request factory of the shared RestTemplate. It keeps the behaviour of
 * SimpleClientHttpRequestFactory (HttpURLConnection); the timeouts are set where the bean is made.
 */
public class CustomHttpClientRequestFactory extends SimpleClientHttpRequestFactory {
}
