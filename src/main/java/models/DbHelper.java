/*
 * Keeps a local SQLite store through one shared helper obtained from getInstance. It has a users
 * table of profile fields and a token table of username, password and date. onCreate makes both
 * tables on a fresh install, and onUpgrade adds the summary column and the token table to older
 * stores. Writers insert, replace or update rows, and readers return raw cursors over every row.
 */
package models;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import models.auth.User;

public class DbHelper extends SQLiteOpenHelper {

    SQLiteDatabase _db;
    Context context;
    public static final int DATABASE_VERSION = 3;
    public static final String DATABASE_NAME = "Leyendas.db";
    private static DbHelper mInstance = null;
    /**
     * Lazily makes the single shared helper on the application context rather than the caller's
     * context, so the helper does not hold any one Activity.
     */
    public static DbHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new DbHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        _db = db;
        // This is the version 3 schema. summary is created here and also added in onUpgrade, so a
        // new column must go in both places for fresh and upgraded installs to match.
        _db.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY AUTOINCREMENT,iduser INTEGER NOT NULL,name TEXT,role TEXT,company TEXT,city TEXT,correo TEXT,city_id INTEGER,company_id INTEGER,domain_id INTEGER,summary TEXT,picture TEXT)");
        _db.execSQL("CREATE TABLE token (username TEXT PRIMARY KEY NOT NULL,password TEXT, date TEXT )");
    }

    /**
     * When isNew is true a row is inserted, so saving the same user twice gives two rows.
     * Otherwise the row whose _id equals oldID is overwritten, and an oldID of 0 writes nothing.
     */
    public void saveUser(User user, boolean isNew, int oldID){
        ContentValues values = new ContentValues();
        values.put("iduser", user.getId());
        values.put("name", user.getName());
        values.put("role", user.getRole());
        values.put("company", user.getCompany());
        values.put("city", user.getCity());
        values.put("correo", user.getEmail());
        values.put("picture", user.getPicture());
        values.put("city_id", user.getCityId());
        values.put("company_id", user.getCompanyId());
        values.put("domain_id", user.getDomainId());
        values.put("summary", user.getSummary());

        SQLiteDatabase db = getWritableDatabase();
        if(isNew){
            db.insert("users",null,values);
        }else{
            if(oldID != 0){
                db.update("users",values, "_id="+oldID, null);
            }
        }
    }

    public void saveToken(String username, String password, String date){
        ContentValues values = new ContentValues();
        values.put("username", username);
        values.put("password", password);
        values.put("date", date);

        SQLiteDatabase db = getWritableDatabase();
        // Because of CONFLICT_REPLACE on the username key, saving the same username again replaces
        // its row instead of failing. A different username adds another row.
        db.insertWithOnConflict("token",null,values,SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Returns every token row as a raw cursor, which the caller reads and closes.
     */
    public Cursor getToken(){
        SQLiteDatabase db = getWritableDatabase();
        String sql = "select * from token";
        return db.rawQuery(sql, null);
    }

    public void deleteToken(){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("token", null, null);
        db.close();
    }

    public void deleteUsers(){
        SQLiteDatabase db = getWritableDatabase();
        db.delete("users", null, null);
        db.close();
    }

    public Cursor getUser(){
        SQLiteDatabase db = getWritableDatabase();
        String sql = "SELECT * FROM users";
        return db.rawQuery(sql, null);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Both statements run whatever oldVersion is, each in its own try: a column or table that
        // is already there is skipped without keeping the other one from being made.
        try {
            db.execSQL("ALTER TABLE users   ADD summary TEXT; ");
        } catch (Exception e){}
        try {
            db.execSQL("CREATE TABLE token (username TEXT PRIMARY KEY NOT NULL,password TEXT, date TEXT )");
        } catch (Exception e){}
    }

    private DbHelper open() throws SQLException
    {
        mInstance = new DbHelper(context);
        _db = mInstance.getWritableDatabase();
        return mInstance;
    }

    @Override
    protected void finalize() throws Throwable {
        this.close();
        super.finalize();
    }

}
