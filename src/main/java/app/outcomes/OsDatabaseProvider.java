/*
 * Creates one OsDatabase from the application context on the first getOs call and returns it
 * afterwards; double-checked locking on a private lock keeps concurrent first calls from building
 * two.
 */
package app.outcomes;

import application.ApplicationService;

import com.onesignal.session.internal.outcomes.impl.m_2;

import database.Database;
import database.DatabaseProvider;

public final class OsDatabaseProvider implements DatabaseProvider {
    /**
     * Volatile so threads that skip the lock see the fully built instance.
     */
    private volatile OsDatabase osDatabase;
    private final ApplicationService _application;
    private final Object lock;

    public OsDatabaseProvider(ApplicationService _application) {
        this._application = _application;
        lock = new Object();
    }

    @Override
    public Database getOs() {
        if (osDatabase == null) {
            synchronized (lock) {
                if (osDatabase == null) {
                    osDatabase = new OsDatabase(new m_2(), _application.getAppContext());
                }
            }
        }
        return osDatabase;
    }
}
