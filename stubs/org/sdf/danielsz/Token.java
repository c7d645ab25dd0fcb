// Stand-in for org.sdf.danielsz.Token of the danielsz OAuth2 client library (an OAuth2 token);
// only the members the app calls.
package org.sdf.danielsz;

public class Token {

    private final long expiresIn;
    private final String tokenType;
    private final String refreshToken;
    private final String accessToken;

    public Token(long expiresIn, String tokenType, String refreshToken, String accessToken) {
        this.expiresIn = expiresIn;
        this.tokenType = tokenType;
        this.refreshToken = refreshToken;
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
