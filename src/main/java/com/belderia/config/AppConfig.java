package com.belderia.config;

/**
 * Server addresses. The base comes from the system property "server.url", so a run can point the
 * app at any server; each endpoint is the base plus its path.
 */
public class AppConfig {
    public static final String URL_BELDERIA = System.getProperty("server.url", "http://localhost:8080/");

    public static final String URL_LOGIN = URL_BELDERIA + "login";
    public static final String URL_GET_CAMPAIGN_LIST = URL_BELDERIA + "campaign/list";
    public static final String URL_START_ROUTE = URL_BELDERIA + "route/start";
    public static final String URL_STORE_COORDINATE = URL_BELDERIA + "coordinate";
    public static final String URL_CHANGE_PASSWORD = URL_BELDERIA + "password/change";
    public static final String URL_GET_PROFILE = URL_BELDERIA + "profile/get";
    public static final String URL_SET_PROFILE = URL_BELDERIA + "profile/set";
}
