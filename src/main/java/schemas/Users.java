/*
 * Table and column names for a local SQLite store of the user's profile and stored credentials.
 * Each nested class extends BaseColumns, so each also inherits the _ID and _COUNT column names.
 * Queries and table creation should use these constants so that the names stay in one place.
 */
package schemas;

import android.provider.BaseColumns;

public class Users {

    public static abstract class UsersEntry implements BaseColumns {

        /**
         * Table name
         */
        public static final String TABLE_NAME = "users";

        /**
         * Columns
         */
        public static final String ID_USER = "iduser";
        public static final String DOMAIN_ID = "domain_id";
        public static final String NAME = "name";
        /**
         * The column text differs from the constant's name, so code should use EMAIL rather than
         * typing the literal.
         */
        public static final String EMAIL = "correo";
        public static final String ROLE = "role";
        public static final String COMPANY = "company";
        public static final String COMPANY_ID = "company_id";
        public static final String CITY_ID = "city_id";
        public static final String CITY = "city";
        public static final String SUMMARY = "summary";
        public static final String PICTURE = "picture";

    }

    /**
     * Columns for the stored token credentials: a username, a password and a date. All are kept
     * here as name constants only.
     */
    public abstract static class TokenEntry implements BaseColumns {

        /**
         * Table name
         */
        public static final String TABLE_NAME = "token";

        /**
         * Columns
         */
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String DATE = "date";
    }
}
