/*
 * Stores chat messages in one SQLite table through a lazily created SQLiteOpenHelper and reads
 * them back as RoomMessage values. save(Message) writes for the current ChatUser room, add writes
 * for chat pushes, and save(RoomMessage) rewrites only the read flag. Every read goes through
 * query, which orders by the autoincrement id descending. Newest first therefore means last
 * inserted, not latest created_at. read maps each row by column name.
 */
package history

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.common.ChatUser
import app.core.AppContext
import kr.pelvara.common.chatting.Message
import kr.pelvara.common.entity.RoomMessage
import kr.pelvara.common.fcm.dto.AbstractFcmDto
import kr.pelvara.common.fcm.dto.ChatMessageFcmDto

/**
 * The messages of the user's rooms, kept on the device. Sent messages are saved for the current
 * room, received ones for the room their push names.
 */
object ChatHistory {

    private const val TABLE = "room_message"

    /**
     * The helper is created on first use, so AppContext must already hold a context by then. The
     * database file is created on the first readable or writable access.
     */
    private val helper by lazy { Helper(AppContext.getContext()) }

    private class Helper(context: Context) : SQLiteOpenHelper(context, "chat_history.db", null, 1) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE $TABLE (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "room_id INTEGER NOT NULL, " +
                    "type TEXT NOT NULL, " +
                    "content TEXT, " +
                    "created_at INTEGER NOT NULL, " +
                    "media_url TEXT, " +
                    "media_uri TEXT, " +
                    "thumbnail_url TEXT, " +
                    "width INTEGER, " +
                    "height INTEGER, " +
                    "timeout INTEGER, " +
                    "room_name TEXT, " +
                    "sent INTEGER, " +
                    "read INTEGER NOT NULL)")
            // The index matches the room_id filter and the id ordering that every query here uses,
            // so paging one room does not scan the whole table.
            db.execSQL("CREATE INDEX room_message_room ON $TABLE (room_id, id)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        }
    }

    /** Saves a message the user sent in the current room. */
    fun save(message: Message) {
        // Without a current room, the message is dropped and nothing is written.
        val roomId = ChatUser.roomId ?: return
        insert(roomId, message)
    }

    /** Writes an entry back, e.g. after markRead. */
    fun save(entity: RoomMessage) {
        // Only the read flag is written and the entity's other fields are ignored. An id with no
        // matching row updates nothing.
        val values = ContentValues().apply {
            put("read", if (entity.read) 1 else 0)
        }
        helper.writableDatabase.update(TABLE, values, "id = ?", arrayOf(entity.id.toString()))
    }

    /** Saves a received chat message; other pushes are not kept. */
    fun add(dto: AbstractFcmDto) {
        // Pushes of any other class, and chat pushes without a room id, are ignored.
        if (dto !is ChatMessageFcmDto) return
        val roomId = dto.roomId ?: return
        insert(roomId, dto.chatMessage)
    }

    /** The newest limit messages of a room, newest first. */
    fun loadLatest(roomId: Long, limit: Int): List<RoomMessage> {
        return query("room_id = ?", arrayOf(roomId.toString()), limit)
    }

    /** The limit messages of a room just older than beforeId, newest first. */
    fun loadBefore(roomId: Long, beforeId: Long, limit: Int): List<RoomMessage> {
        // For paging, pass the smallest id of the previous page as beforeId. For example, if
        // loadLatest with limit 10 returned ids 50 down to 41, then loadBefore with 41 returns 40
        // down to 31.
        return query("room_id = ? AND id < ?", arrayOf(roomId.toString(), beforeId.toString()), limit)
    }

    /** The newest message of a room, or null for a room with no history. */
    fun getByRoomId(roomId: Long): RoomMessage? {
        return query("room_id = ?", arrayOf(roomId.toString()), 1).firstOrNull()
    }

    private fun insert(roomId: Long, message: Message) {
        val media = message.media
        val values = ContentValues().apply {
            put("room_id", roomId)
            put("type", message.type.name)
            put("content", message.content)
            // A message without a creation time gets the current time, because created_at is NOT
            // NULL.
            put("created_at", (message.createdAt?.time ?: System.currentTimeMillis()))
            put("media_url", media?.url)
            put("media_uri", media?.uri?.toString())
            put("thumbnail_url", media?.thumbnailUrl)
            put("width", media?.width)
            put("height", media?.height)
            put("timeout", message.timeout)
            put("room_name", message.roomName)
            put("sent", message.sent?.time)
            // Booleans are stored as 1 or 0; read turns the read column back into true only for 1.
            put("read", if (message.isRead) 1 else 0)
        }
        helper.writableDatabase.insert(TABLE, null, values)
    }

    private fun query(selection: String, args: Array<String>, limit: Int): List<RoomMessage> {
        // A null column list selects every column, and read then finds each one by name. The limit
        // goes in as SQL LIMIT text.
        val cursor = helper.readableDatabase.query(TABLE, null, selection, args, null, null, "id DESC", limit.toString())
        return cursor.use {
            val rows = ArrayList<RoomMessage>()
            while (it.moveToNext()) {
                rows.add(read(it))
            }
            rows
        }
    }

    private fun read(cursor: Cursor): RoomMessage {
        // These helpers return null for SQL NULL, so nullable columns stay null instead of turning
        // into 0.
        fun string(column: String): String? =
                cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getString(it) }
        fun long(column: String): Long? =
                cursor.getColumnIndexOrThrow(column).let { if (cursor.isNull(it)) null else cursor.getLong(it) }

        // The NOT NULL columns are unwrapped with !!, and width and height are narrowed from Long
        // to Int.
        return RoomMessage(
                long("id")!!,
                long("room_id")!!,
                string("type")!!,
                string("content"),
                long("created_at")!!,
                string("media_url"),
                string("media_uri"),
                string("thumbnail_url"),
                long("width")?.toInt(),
                long("height")?.toInt(),
                long("timeout"),
                string("room_name"),
                long("sent"),
                long("read") == 1L
        )
    }
}
