/*
 * Builds web page addresses under one fixed API host, with static pages such as the terms and
 * conditions resolved beneath its Pages path.
 */
package services.media;

public class Media {

    public static class Url {

        private static final String API_HOST = "https://app-host.example/WebAPI/SocialContent/";
        private static final String URL_PAGES = API_HOST + "Pages/";

        public static String getTermsAndConditions() {
            return URL_PAGES.concat("Terms.html");
        }
    }

}
