package com.calvonor.igcdroid;

/**
 * WeGlide service settings: its OAuth and upload addresses (API docs at
 * https://api.weglide.org/docs), this app's client credentials, the signed-in pilot's tokens and
 * the link to a WeGlide flight.
 */
class WeGlideConstants
{
    private static final String _APIURL = "https://api.weglide.org/v1";
    private static final String _WebURL = "https://www.weglide.org";

    // Given to the app when it is registered with WeGlide; these are placeholders.
    private static final String _ClientID = "WEGLIDE_CLIENT_ID_PLACEHOLDER";
    private static final String _ClientSecret = "WEGLIDE_CLIENT_SECRET_PLACEHOLDER";

    // Never loaded: WeGlideOAuthLoginActivity catches the sign-in page's redirect to it.
    private static final String _RedirectURL = "com.calvonor.igcdroid://weglide/oauth";

    /**
     * Tokens of the signed-in pilot, set by TokenFetchThread and RefreshTokenThread; empty until
     * the first sign-in.
     */
    static String AccessToken = "";
    static String RefreshToken = "";

    static String AuthorizeURL ()
    {
        return _APIURL + "/oauth/authorize";
    }

    static String TokenServerURL ()
    {
        return _APIURL + "/oauth/token";
    }

    static String UploadURL ()
    {
        return _APIURL + "/igcfile";
    }

    static String ClientID ()
    {
        return _ClientID;
    }

    static String ClientSecret ()
    {
        return _ClientSecret;
    }

    static String redirectURL ()
    {
        return _RedirectURL;
    }

    static String DirectFlightLink (int id)
    {
        return _WebURL + "/flight/" + id;
    }
}
