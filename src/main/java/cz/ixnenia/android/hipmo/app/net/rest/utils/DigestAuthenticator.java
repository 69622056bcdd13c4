/*
 * Answers HTTP Digest challenges for OkHttp by delegating to Apache's DigestScheme. On a 401, the
 * WWW-Authenticate header is parsed into the shared scheme, which computes an Authorization value
 * for the request's method and URI, and a copy of the request carrying it is returned. Returning
 * null makes OkHttp stop retrying.
 */
package cz.ixnenia.android.hipmo.app.net.rest.utils;

import com.squareup.okhttp.Authenticator;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import cz.ixnenia.android.utils.Log;

import java.io.IOException;
import java.net.Proxy;
import java.security.Principal;

import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;

/**
 * Implements Apache's Credentials too, so the scheme can take this object itself as the
 * credentials when it builds a header.
 */
public class DigestAuthenticator implements Authenticator, Credentials {

    private final String mUser;
    private final String mPassword;

    /**
     * A single scheme is shared across requests. Each response's challenge is parsed into it
     * before a header is built, one request at a time.
     */
    DigestScheme mDigestScheme;

    public DigestAuthenticator(String user, String password) {
        mUser = user;
        mPassword = password;

        this.mDigestScheme = new DigestScheme();
    }

    @Override
    public Request authenticate(Proxy proxy, Response response) throws IOException {

        Log.d("DigestAuthenticator authenticate");

        // Credentials already sent and refused: give up, so the 401 is handed back.
        if (response.request().header("Authorization") != null) {
            return null;
        }

        String authorizationValue;

        authorizationValue = buildAuthorizationHeader(response);

        // A null header yields null, leaving the 401 unanswered; otherwise the original request is
        // copied with Authorization added.
        return authorizationValue == null ? null :
                response.request().newBuilder()
                        .addHeader("Authorization", authorizationValue)
                        .build();
    }

    /**
     * Same path as authenticate: the challenge is read from WWW-Authenticate and the answer added
     * as Authorization, with no check for credentials already sent.
     */
    @Override
    public Request authenticateProxy(Proxy proxy, Response response) throws IOException {

        Log.d("DigestAuthenticator authenticateProxy");
        String authorizationValue;

        authorizationValue = buildAuthorizationHeader(response);

        return authorizationValue == null ? null :
                response.request().newBuilder()
                        .addHeader("Authorization", authorizationValue)
                        .build();
    }

    /**
     * Synchronized because parsing the challenge and computing the header both act on the one
     * shared scheme; another thread's challenge landing between them would give this request the
     * wrong nonce.
     */
    private synchronized String buildAuthorizationHeader(Response response) throws IOException {

        Log.d("DigestAuthenticator buildAuthorizationHeader");
        processChallenge("WWW-Authenticate",response.header("WWW-Authenticate"));
        return generateDigestHeader(response);
    }

    /**
     * Every exception is logged and swallowed, so the caller still generates a header from
     * whatever state the scheme held before.
     */
    private void processChallenge(String name, String challenge) {

        Log.d("DigestAuthenticator processChallenge");
        try {
            mDigestScheme.processChallenge(new BasicHeader(name, challenge));
        } catch (MalformedChallengeException e) {
            Log.e("Error processing header " + name + " for DIGEST authentication.", e);
        }catch (Exception ex){
            Log.e("Error processing header WTF!?: " + name + " for DIGEST authentication.", ex);
        }
    }

    private String generateDigestHeader(Response response) throws IOException {

        // The digest is computed over the method and the request URI, query string included.
        BasicHttpRequest request = new BasicHttpRequest(response.request().method(), response.request().url().getFile());
        String headerValue = null;

        try {
            // The scheme reads the user and password back through getUserPrincipal and
            // getPassword; a failure leaves headerValue null.
            headerValue = mDigestScheme.authenticate(this, request).getValue();
        } catch (AuthenticationException e) {
            Log.e("Error generating DIGEST auth header.", e);
        }

        return headerValue;
    }

    @Override
    public Principal getUserPrincipal() {
        Log.d("DigestAuthenticator getUserPrincipal");
        return new Principal() {
            @Override
            public String getName() {
                return DigestAuthenticator.this.mUser;
            }
        };
    }

    @Override
    public String getPassword() {

        Log.d("DigestAuthenticator getPassword");
        return this.mPassword;
    }
}
