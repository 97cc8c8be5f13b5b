/*
 * Implements ApplicationDatabase for Room. It lazily creates one DAO implementation per accessor,
 * names the seven entity tables for clearing and change tracking, and supplies the open delegate.
 * No auto-migrations, auto-migration specs or type converters are declared. The seven table names
 * appear in both clearAllTables and createInvalidationTracker. Adding or removing an entity
 * therefore means updating both lists, plus a Lazy field, a getter and a converter-map entry.
 */
package free.vpn.proxy.secure.core.storage.room

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegateMarker
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import opendelegate.ApplicationDatabaseOpenDelegate
import appconfig.ApplicationConfigurationDao
import appconfig.ApplicationConfigurationDao_Impl
import debugconfig.DebugConfigurationDao
import debugconfig.DebugConfigurationDao_Impl
import vipaccount.VipAccountDao
import vipaccount.VipAccountDao_Impl
import favourites.FavouritesDao
import favourites.FavouritesDao_Impl
import servers.ServerDao
import servers.ServerDao_Impl
import tunneling.TunnelingApplicationDao
import tunneling.TunnelingApplicationDao_Impl
import appproperties.ApplicationPropertiesDao
import appproperties.ApplicationPropertiesDao_Impl
import kotlin.reflect.KClass

class ApplicationDatabase_Impl : ApplicationDatabase() {
    /**
     * Each Lazy builds its DAO on the first getter call, passing this database, and returns that
     * same instance afterwards.
     */
    val applicationConfigurationDelegate = lazy { ApplicationConfigurationDao_Impl(this) }
    val debugConfigurationDelegate = lazy { DebugConfigurationDao_Impl(this) }
    val vipAccountDelegate = lazy { VipAccountDao_Impl(this) }
    val favouritesDelegate = lazy { FavouritesDao_Impl(this) }
    val serverDelegate = lazy { ServerDao_Impl(this) }
    val applicationPropertiesDelegate = lazy { ApplicationPropertiesDao_Impl(this) }
    val tunnelingApplicationDelegate = lazy { TunnelingApplicationDao_Impl(this) }
    override fun clearAllTables() {
        // The false argument says no foreign-key handling is needed while the seven listed tables
        // are emptied.
        super.performClear(
            false, "ApplicationConfigurationEntity", "ApplicationPropertiesEntity",
            "DebugConfigurationEntity", "FavouritesEntity", "ServerEntity", "VipAccountEntity",
            "TunnelingApplicationEntity"
        )
    }

    override fun createInvalidationTracker(): InvalidationTracker {
        // Both maps stay empty: no table has a shadow table and no view depends on these tables,
        // so observers are keyed directly by the seven entity names.
        val shadowTablesMap = mutableMapOf<String, String>()
        val viewTables = mutableMapOf<String, Set<String>>()
        return InvalidationTracker(
            this,
            shadowTablesMap,
            viewTables,
            "ApplicationConfigurationEntity",
            "ApplicationPropertiesEntity",
            "DebugConfigurationEntity",
            "FavouritesEntity",
            "ServerEntity",
            "VipAccountEntity",
            "TunnelingApplicationEntity"
        )
    }

    override fun createOpenDelegate(): RoomOpenDelegateMarker {
        // Each call builds a fresh delegate bound to this database.
        val _openDelegate = ApplicationDatabaseOpenDelegate(this)
        return _openDelegate
    }

    /**
     * The spec map is ignored and an empty list is returned, matching the empty set from
     * getRequiredAutoMigrationSpecClasses.
     */
    override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): MutableList<Migration> {
        val autoMigrations = ArrayList<Migration>()
        return autoMigrations
    }

    override fun getRequiredTypeConverterClasses(): MutableMap<KClass<*>, List<KClass<*>>> {
        // Every DAO maps to an empty list, so no type converter instance has to be supplied when
        // the database is built.
        val _typeConvertersMap = mutableMapOf<KClass<*>, List<KClass<*>>>()
        _typeConvertersMap.put(ApplicationConfigurationDao::class, emptyList())
        _typeConvertersMap.put(DebugConfigurationDao::class, emptyList())
        _typeConvertersMap.put(VipAccountDao::class, emptyList())
        _typeConvertersMap.put(FavouritesDao::class, emptyList())
        _typeConvertersMap.put(ServerDao::class, emptyList())
        _typeConvertersMap.put(ApplicationPropertiesDao::class, emptyList())
        _typeConvertersMap.put(TunnelingApplicationDao::class, emptyList())
        return _typeConvertersMap
    }

    override fun getRequiredAutoMigrationSpecClasses(): MutableSet<KClass<out AutoMigrationSpec>> {
        val _autoMigrationSpecsSet = mutableSetOf<KClass<out AutoMigrationSpec>>()
        return _autoMigrationSpecsSet
    }

    /**
     * Each getter forces its Lazy, so a DAO is not built until first use and is then shared by
     * later callers.
     */
    override fun getApplicationConfigurationDao(): ApplicationConfigurationDao {
        return applicationConfigurationDelegate.value
    }

    override fun getDebugConfigurationDao(): DebugConfigurationDao {
        return debugConfigurationDelegate.value
    }

    override fun getVipAccountDao(): VipAccountDao {
        return vipAccountDelegate.value
    }

    override fun getFavouritesDao(): FavouritesDao {
        return favouritesDelegate.value
    }

    override fun getServerDao(): ServerDao {
        return serverDelegate.value
    }

    override fun getApplicationPropertiesDao(): ApplicationPropertiesDao {
        return applicationPropertiesDelegate.value
    }

    override fun getTunnelingApplicationDao(): TunnelingApplicationDao {
        return tunnelingApplicationDelegate.value
    }
}
