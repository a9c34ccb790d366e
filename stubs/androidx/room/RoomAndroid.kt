// Stand-in for room-runtime's Android Room.databaseBuilder(Context, Class, String) (the Android AAR, not
// on the class path): the room-runtime-jvm builder for the database file in the app's database
// directory, on the framework SQLite (AndroidSQLiteDriver), building the generated <Name>_Impl class.
package androidx.room

import android.content.Context
import androidx.sqlite.driver.AndroidSQLiteDriver
import kotlinx.coroutines.runBlocking

inline fun <reified T : RoomDatabase> Room.databaseBuilder(context: Context, klass: Class<T>, name: String): RoomDatabase.Builder<T> {
    val file = context.getDatabasePath(name)
    file.parentFile?.mkdirs()
    val packageName = klass.`package`?.name ?: ""
    val implName = klass.name.removePrefix("$packageName.").replace('$', '_') + "_Impl"
    val implClass = Class.forName(if (packageName.isEmpty()) implName else "$packageName.$implName")
    return databaseBuilder(file.absolutePath) {
        klass.cast(implClass.getDeclaredConstructor().newInstance())
    }.setDriver(AndroidSQLiteDriver())
}

// Stand-in for Android RoomDatabase.performClear (the Android AAR, not on the class path): deletes every
// row of the tables in one immediate transaction, through room-runtime-jvm's connection.
fun RoomDatabase.performClear(hasForeignKeys: Boolean, vararg tableNames: String) {
    runBlocking {
        useConnection(false) { transactor ->
            transactor.immediateTransaction {
                if (hasForeignKeys) {
                    execSQL("PRAGMA defer_foreign_keys = TRUE")
                }
                tableNames.forEach { execSQL("DELETE FROM `$it`") }
            }
        }
    }
}
