package com.pelsatec;

/**
 * Backup hooks default to no-ops; subclasses override only the ones they need.
 */
public abstract class AbstractConfig {
    public void backupCurrentSettings() {
        // NOTE Do nothing if there is no need to backup settings
    }

    public void restoreSettingsFromBackup() {
        // NOTE Do nothing if there is no need to restore settings from backup
    }

    public void clearBackupedSettings() {
        // NOTE Do nothing if there is no need to clear backup
    }
}
