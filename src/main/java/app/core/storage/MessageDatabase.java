package app.core.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milatro.messaging.Message;

public class MessageDatabase extends SQLiteOpenHelper {
    public static final String TABLE_MESSAGES = "messages";
    public static MessageDatabase instance;

    /**
     * Holds the application context so the singleton never keeps an Activity alive. Synchronized
     * so two first callers cannot each build a helper.
     */
    public static synchronized MessageDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new MessageDatabase(context.getApplicationContext());
        }
        return instance;
    }

    public MessageDatabase(Context context) {
        // Raising this version runs onUpgrade, which throws away every stored message.
        super(context, "milatro_messages.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_MESSAGES + " (id TEXT PRIMARY KEY, conversation_id TEXT, type INTEGER, "
                + "text TEXT, file_path TEXT, thumbnail TEXT, file_url TEXT, thumbnail_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all rows and recreates an empty table. No data is carried over.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        onCreate(db);
    }

    public void updateMessage(Message message) {
        ContentValues values = new ContentValues();
        values.put("id", message.getId());
        values.put("conversation_id", message.getConversationId());
        values.put("type", message.getType());
        values.put("text", message.getText());
        values.put("file_path", message.getFilePath());
        values.put("thumbnail", message.getThumbnail());
        values.put("file_url", message.getFileUrl());
        values.put("thumbnail_url", message.getThumbnailUrl());
        // CONFLICT_REPLACE makes this an upsert keyed on id. A stored message is replaced whole,
        // so every column must be put here, not only the changed ones.
        getWritableDatabase().insertWithOnConflict(TABLE_MESSAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
