/*
 * Reads FAQ bodies by id from one table in the app-private elva.db; ElvaYYDbData uses the same
 * static lookup with another table name. Each call opens the database, creates the table if it is
 * absent so a fresh install returns null rather than failing, queries, then closes the cursor and
 * the database in finally blocks. init must run first, because the static context is null until
 * then.
 */
package com.miraro.chatbot.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.miraro.chatbot.db.model.Faq;

/**
 * 聊天SDK数据库(elva.db)中机器人回答的FAQ(表faq); ElvaYYDbData读人工客服的FAQ(表faq_op).
 */
public class ElvaDbData {
    private static Context context;

    /**
     * 由聊天SDK启动时设置.
     */
    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }

    static Faq getFaq(String table, String faqId) {
        SQLiteDatabase db = context.openOrCreateDatabase("elva.db", Context.MODE_PRIVATE, null);
        try {
            // Table names cannot be bound parameters, so table is concatenated into the SQL and
            // must be a plain table name.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (faq_id TEXT PRIMARY KEY, body TEXT)");
            // faqId is bound as a ? argument; because faq_id is the primary key, at most one row
            // matches.
            Cursor cursor = db.query(table, new String[]{"body"}, "faq_id=?", new String[]{faqId}, null, null, null);
            try {
                return cursor.moveToFirst() ? new Faq(cursor.getString(0)) : null;
            } finally {
                cursor.close();
            }
        } finally {
            db.close();
        }
    }

    public Faq getFaq(String faqId) {
        return getFaq("faq", faqId);
    }
}
