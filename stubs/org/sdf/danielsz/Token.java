// Stand-in for org.sdf.danielsz.Token of the danielsz OAuth2 client library (an OAuth2 token);
// only the members the app calls.
package org.sdf.danielsz;

public class Token {

    private final String accessToken;

    /** The library's signature; only the access token is kept, as nothing reads the rest. */
    public Token(long expiresIn, String tokenType, String refreshToken, String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
