/*
 * Supplier bound to the settings screen that runs one of twenty-six SettingsActivity actions
 * chosen by mode and returns the action's result. The actions include building the UI, quality,
 * limit and bedtime pickers, confirmations, opening other screens, and backup, log and update
 * tasks. Each action takes only the activity, so an instance is fixed to a single action when it
 * is made and needs nothing more when it is called.
 */
package app.dispatch;

import app.glide.SettingsActivity;

import q3.a_2;

public final class SettingsSupplier implements a_2 {
    public final int mode;
    public final SettingsActivity activity;

    /**
     * Valid modes are 0 to 25. A mode outside that range is not rejected and behaves like 25.
     */
    public SettingsSupplier(SettingsActivity settingsActivity, int i) {
        this.mode = i;
        this.activity = settingsActivity;
    }

    @Override // q3.a_2
    public final Object b() {
        // b() runs the action again on every call, so calling b() twice on one instance runs the
        // action twice.
        switch (this.mode) {
            case 0:
                return SettingsActivity.createUi(this.activity);
            case 1:
                return SettingsActivity.chooseDailyLimit(this.activity);
            case 2:
                return SettingsActivity.openOverlayPermission(this.activity);
            case 3:
                return SettingsActivity.openOfflineActivity(this.activity);
            case 4:
                return SettingsActivity.editMusicCacheClick(this.activity);
            case 5:
                return SettingsActivity.confirmClearResume(this.activity);
            case 6:
                return SettingsActivity.openHistory(this.activity);
            case 7:
                return SettingsActivity.openRates(this.activity);
            case 8:
                return SettingsActivity.confirmHomeReset(this.activity);
            case 9:
                return SettingsActivity.openBlockList(this.activity);
            case 10:
                return SettingsActivity.openNotifyChannels(this.activity);
            case 11:
                return SettingsActivity.openLicense(this.activity);
            // Modes 11 and 12 call openLicense and openAdmin respectively. Their numbers sit
            // between unrelated actions, so the mode values do not follow any grouping.
            case 12:
                return SettingsActivity.openAdmin(this.activity);
            case 13:
                return SettingsActivity.confirmRollback(this.activity);
            case 14:
                return SettingsActivity.onMakeBackup(this.activity);
            case 15:
                return SettingsActivity.chooseWifiQuality(this.activity);
            case 16:
                return SettingsActivity.openBackupFile(this.activity);
            case 17:
                return SettingsActivity.openBugReport(this.activity);
            case 18:
                return SettingsActivity.openLogs(this.activity);
            case 19:
                return SettingsActivity.copyLogs2(this.activity);
            case 20:
                return SettingsActivity.onUpdateClick(this.activity);
            case 21:
                return SettingsActivity.chooseMobileQuality(this.activity);
            case 22:
                return SettingsActivity.openChanges(this.activity);
            case 23:
                return SettingsActivity.chooseBreakReminder(this.activity);
            case 24:
                return SettingsActivity.chooseBedtime(this.activity);
            // Mode 25 and every out-of-range value call showWatchTimeDialog.
            default:
                return SettingsActivity.showWatchTimeDialog(this.activity);
        }
    }
}
