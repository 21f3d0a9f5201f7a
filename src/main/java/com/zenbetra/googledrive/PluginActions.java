/*
 * Six action methods with empty bodies. Main dispatches actions by their id strings, not through
 * these methods.
 */
package com.zenbetra.googledrive;

/**
 * Declarations of the plugin actions.
 */
public class PluginActions {
    public void actionUploadFile() {
    }

    public void actionCreateFolder() {
    }

    public void actionCreateShareLink() {
    }

    public void actionDownloadFile() {
    }

    public void actionUpdateStates() {
    }

    public void actionFileExists() {
    }

}
