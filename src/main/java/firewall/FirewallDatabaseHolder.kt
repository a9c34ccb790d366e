/*
 * Holds one process-wide Room connection database and its DAO, both built lazily from the
 * EvroVioProvider context on first access.
 */
package firewall

import androidx.room.Room
import androidx.room.databaseBuilder
import com.lantavia.evrovio.sdk.core.EvroVioProvider
import com.lantavia.webprotectiondns.sdk.internal.db.connection.ConnectionDatabase
import app.connections.ConnectionDao

object FirewallDatabaseHolder {
    private val databaseLazy = lazy {
        Room.databaseBuilder(
            EvroVioProvider.context,
            ConnectionDatabase::class.java,
            "connection_database"
        ).fallbackToDestructiveMigration(false).build()
    }

    val database: ConnectionDatabase by databaseLazy

    private val repositoryLazy = lazy {
        // Reading repository first forces the database to be built, because the DAO comes from it.
        database.getConnectionDataDao()
    }

    val repository: ConnectionDao by repositoryLazy
}
