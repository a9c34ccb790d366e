// Stand-in for sqlite-framework's AndroidSQLiteDriver (AAR, not on the class path): androidx.sqlite
// connections on the framework's android.database.sqlite. Each connection is one SQLiteDatabase used
// from one thread of its own, since the framework ties a transaction to the thread that began it.
package androidx.sqlite.driver

import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.SQLiteStatement
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AndroidSQLiteDriver : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection = AndroidSQLiteConnection(fileName)
}

private class AndroidSQLiteConnection(fileName: String) : SQLiteConnection {
    private val thread: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "AndroidSQLiteConnection").apply { isDaemon = true }
    }
    val db: SQLiteDatabase = run { SQLiteDatabase.openOrCreateDatabase(fileName, null) }

    fun <R> run(block: () -> R): R = try {
        thread.submit(Callable(block)).get()
    } catch (e: ExecutionException) {
        throw e.cause ?: e
    }

    override fun inTransaction(): Boolean = run { db.inTransaction() }

    override fun prepare(sql: String): SQLiteStatement = AndroidSQLiteStatement(this, sql)

    override fun close() {
        run { db.close() }
        thread.shutdown()
    }
}

private class AndroidSQLiteStatement(private val connection: AndroidSQLiteConnection, private val sql: String) : SQLiteStatement {
    private val bindings = sortedMapOf<Int, Any?>()
    private var cursor: Cursor? = null
    private val isQuery = DatabaseUtils.getSqlStatementType(sql).let {
        it == DatabaseUtils.STATEMENT_SELECT || it == DatabaseUtils.STATEMENT_PRAGMA
    } || sql.trimStart().startsWith("WITH", ignoreCase = true)

    override fun bindBlob(index: Int, value: ByteArray) { bindings[index] = value }
    override fun bindDouble(index: Int, value: Double) { bindings[index] = value }
    override fun bindLong(index: Int, value: Long) { bindings[index] = value }
    override fun bindText(index: Int, value: String) { bindings[index] = value }
    override fun bindNull(index: Int) { bindings[index] = null }

    // A query runs once, with the bindings it has then; its rows are read through the cursor.
    private fun cursor(): Cursor = cursor ?: connection.db.rawQueryWithFactory({ _, driver, editTable, query ->
        bindings.forEach { (index, value) ->
            when (value) {
                null -> query.bindNull(index)
                is ByteArray -> query.bindBlob(index, value)
                is Double -> query.bindDouble(index, value)
                is Long -> query.bindLong(index, value)
                else -> query.bindString(index, value as String)
            }
        }
        SQLiteCursor(driver, editTable, query)
    }, sql, null, "").also { cursor = it }

    override fun step(): Boolean = connection.run {
        if (isQuery) {
            cursor().moveToNext()
        } else {
            connection.db.compileStatement(sql).use { statement ->
                bindings.forEach { (index, value) ->
                    when (value) {
                        null -> statement.bindNull(index)
                        is ByteArray -> statement.bindBlob(index, value)
                        is Double -> statement.bindDouble(index, value)
                        is Long -> statement.bindLong(index, value)
                        else -> statement.bindString(index, value as String)
                    }
                }
                statement.execute()
            }
            false
        }
    }

    override fun getBlob(index: Int): ByteArray = connection.run { cursor().getBlob(index) }
    override fun getDouble(index: Int): Double = connection.run { cursor().getDouble(index) }
    override fun getLong(index: Int): Long = connection.run { cursor().getLong(index) }
    override fun getText(index: Int): String = connection.run { cursor().getString(index) }
    override fun isNull(index: Int): Boolean = connection.run { cursor().isNull(index) }
    override fun getColumnCount(): Int = if (isQuery) connection.run { cursor().columnCount } else 0
    override fun getColumnName(index: Int): String = connection.run { cursor().getColumnName(index) }

    // Cursor types are 0 (null) to 4 (blob); SQLite's are 1 (integer) to 5 (null).
    override fun getColumnType(index: Int): Int = connection.run { cursor().getType(index).let { if (it == 0) 5 else it } }

    override fun reset() {
        connection.run { cursor?.close() }
        cursor = null
    }

    override fun clearBindings() {
        bindings.clear()
    }

    override fun close() {
        reset()
    }
}
