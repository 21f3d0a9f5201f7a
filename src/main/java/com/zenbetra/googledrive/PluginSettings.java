package com.zenbetra.googledrive;

/**
 * Declarations of the plugin settings.
 */
public class PluginSettings {

    // Place-holder settings
    public void bogusFunction1() {
    }

    /**
     * Empty bodies; these methods only name the settings.
     */
    public void bogusFunction2() {
    }

    // Place-holder logging setting
    public void bogusLogFunction5() {
    }


}
