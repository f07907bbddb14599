/*
 * Holds shared app settings: the backend base addresses, the Volley timeout and page sizes kept as
 * strings. It also holds numeric codes for content kinds, user actions on content, account
 * movement kinds and notification kinds, plus a Base64 decoder. Most values are instance fields,
 * so callers create a MiHelper to read them. The timeout and the account and notification codes
 * are static.
 */
package models;

import android.util.Base64;

public class MiHelper {
    private static final String MASTER_URL = "https://backend.example/WebAPI/";
    public static final String URI = "https://backend.example/WebAPI/";
    /**
     * getURL returns this API base, and callers append a controller and action path, as
     * ModalConfirm does for its redemption request.
     */
    private static final String URL = "https://backend.example/WebAPI/api/";

    /**
     * Milliseconds; ModalConfirm uses this as its request timeout.
     */
    public static int TIMEOUT_VOLLEY = 10000;
    public String getMasterUrl(){
        return MASTER_URL;
    }
    public int limitText = 500;

    public String getURL(){
        return URL;
    }

    public String IMAGE_DIRECTORY_NAME = "Android File Upload";

    public String loadinMsg = "Por favor espere...";

    public int contentText = 1;
    public int contentVideo = 2;
    public int contentImage = 3;
    public int contentEvent = 4;
    public int contentComment = 5;

    public int userContentTypeLike = 1;
    public int userContentTypeSave = 2;
    public int userContentTypeReport = 3;

    public String paginationWall = "5";
    public String paginationContentSaved = "5";
    public String paginationContentLiked = "5";
    public String paginationNotification = "10";

    public static final int AccountTypeRedencionPremio = 10;
    public static final int AccountTypeTrivia = 9;
    public static final int AccountTypePublicacion = 11;
    public static final int AccountTypeCompartir = 12;
    public static final int AccountTypeVerificarDatos = 7;
    public static final int AccountTypeVotar = 13;
    public static final int AccountTypeQuitarVoto = 14;
    public static final int AccountTypeVoto = 16;
    public static final int AccountTypeVotoPrimero = 15;

    public static final int NotificationContentLike = 1;
    public static final int NotificationContentComment = 2;
    public static final int NotificationContentShare = 3;
    public static final int NotificationContentVote = 4;
    public static final int NotificationContentPointsChellenge = 5;
    public static final int NotificationContentFollow = 6;

    /**
     * Decodes with Base64.DEFAULT, and input that is not valid Base64 makes Android's decoder
     * throw IllegalArgumentException.
     */
    public byte[] decodeBase64(String encodedImage){
        return Base64.decode(encodedImage, Base64.DEFAULT);
    }
}
