// read by the app: android.onData(getUserSettings().askAllowTracking)
function getUserSettings() {
    return { askAllowTracking: "false" };
}
