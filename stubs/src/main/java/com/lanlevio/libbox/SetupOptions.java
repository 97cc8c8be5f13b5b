// Stand-in for the sing-box native engine (libbox AAR, package renamed com.lanlevio.libbox): only the members the app calls; no traffic.
package com.lanlevio.libbox;

public final class SetupOptions {
    private String basePath;
    private String workingPath;
    private String tempPath;
    private boolean fixAndroidStack;
    private boolean tvOS;

    public String getBasePath() { return basePath; }
    public void setBasePath(String value) { basePath = value; }
    public String getWorkingPath() { return workingPath; }
    public void setWorkingPath(String value) { workingPath = value; }
    public String getTempPath() { return tempPath; }
    public void setTempPath(String value) { tempPath = value; }
    public boolean getFixAndroidStack() { return fixAndroidStack; }
    public void setFixAndroidStack(boolean value) { fixAndroidStack = value; }
    public boolean isTVOS() { return tvOS; }
    public void setTVOS(boolean value) { tvOS = value; }
}
