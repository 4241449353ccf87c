/*
 * Holds one monitored app's label, package name, priority, icon and list position, and orders apps
 * so that higher priorities come first.
 */
package com.pridelin.flash.alert;

import android.graphics.drawable.Drawable;

class MonitoredApp implements Comparable<MonitoredApp> {
    private Drawable icon;
    private String label;
    private String packageName;
    private int position;
    private int priority;

    MonitoredApp() {
    }

    MonitoredApp(String label, String packageName, int priority, Drawable icon) {

        this.label = label;
        this.packageName = packageName;
        this.priority = priority;
        this.icon = icon;
    }

    /**
     * Gives descending priority order: with priorities 5 and 1, comparing the priority-5 app to
     * the other gives 1 - 5 = -4, so it sorts first, and equal priorities give 0.
     */
    @Override
    public int compareTo(MonitoredApp other) {
        return other.getPriority() - this.priority;
    }

    public Drawable getIcon() {
        return this.icon;
    }

    public String getLabel() {
        return this.label;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public int getPriority() {
        return this.priority;
    }

    public int getPosition() { return this.position; }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setPosition(int position) { this.position = position; }
}
