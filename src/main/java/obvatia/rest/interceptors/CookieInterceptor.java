/*
 * RestTemplate interceptor that stores each cookie set by responses passing through it in a shared
 * concurrent map keyed by cookie name, so a later cookie with the same name replaces the earlier
 * value. It also builds a cookie header string from a refresh token and a user name.
 */
package obvatia.rest.interceptors;

import obvatia.rest.apigateway.entities.RefreshRequest;

import java.io.IOException;
import java.net.HttpCookie;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class CookieInterceptor implements ClientHttpRequestInterceptor {

    private final Map<String, String> cookies = new ConcurrentHashMap<>();

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution)
            throws IOException {
        ClientHttpResponse response = execution.execute(request, body);
        // getOrEmpty yields an empty list when no Set-Cookie header exists, and one header may
        // hold several cookies, hence the inner loop.
        for (String setCookie : response.getHeaders().getOrEmpty(HttpHeaders.SET_COOKIE)) {
            for (HttpCookie cookie : HttpCookie.parse(setCookie)) {
                cookies.put(cookie.getName(), cookie.getValue());
            }
        }
        return response;
    }

    /**
     * Returns the live map, not a copy, so callers see later updates and their own changes alter
     * the stored cookies.
     */
    public Map<String, String> getCookies() {
        return cookies;
    }

    public String buildCookieHeader(RefreshRequest refreshRequest, String userName) {
        // Token t1 and user u give "refreshTokenValue=t1; userName=u"; values go in unescaped, and
        // a null token becomes the text null.
        return "refreshTokenValue=" + refreshRequest.getRefreshToken() + "; userName=" + userName;
    }
}
