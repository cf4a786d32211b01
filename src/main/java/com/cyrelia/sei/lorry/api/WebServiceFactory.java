package com.cyrelia.sei.lorry.api;

/**
 * Name: WebServiceFactory
 * <p/>
 * Description: Generate WebService Instance.
 */

public final class WebServiceFactory {

    private WebServiceFactory() {
    }

    /**
     * Returns a new HttpWebService on every call; no instance is cached or shared.
     */
    public static WebService getWebService() {
        return new HttpWebService();
    }
}
