/*
 * Carries the fields of a bearer-token reply mapped from their JSON keys. isAlive tells whether
 * the expires text names a moment still in the future.
 */
package models.auth;

import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.jcodec.common.StringUtils;

/**
 * Manage objects (gson): token (result of authentication)
 */
public class Token {

    @SerializedName("access_token")
    public String token;

    @SerializedName("token_type")
    public String type;

    @SerializedName("expires_in")
    public int left;

    @SerializedName("userName")
    public String user;

    @SerializedName(".issued")
    public String issued;

    @SerializedName(".expires")
    public String expires;

    public Token() {
        // The no-argument constructor leaves expires empty, so isAlive returns false until a real
        // expiry string is assigned.
        this("Sat, 01 Jan yyyy 00:00:00 GMT", "bearer", 0, "", "", "");
    }

    public Token(String token, String type, int left, String user, String issued, String expires) {
        this.token = token;
        this.type = type;
        this.left = left;
        this.user = user;
        this.issued = issued;
        this.expires = expires;
    }

    public boolean isAlive() {

        // An empty or null expiry counts as not alive, so parsing is never tried.
        if (StringUtils.isEmpty(this.expires)) return false;

        Date expires = null;
        // The pattern needs weekday, day, month name, year, time and a zone name, in English names
        // because of Locale.US; any other layout fails to parse.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));

        try {
            expires = sdf.parse(this.expires);
        } catch (ParseException ex) {
            ex.printStackTrace();
        }

        Date actual = new GregorianCalendar().getTime();

        // Alive only while now is strictly before expiry; an equal instant already counts as
        // expired.
        return expires != null && actual.compareTo(expires) < 0;

    }

}
