package com.zenbetra.googledrive;

/**
 * Placeholder for the plugin states; none are defined.
 */
public class PluginStates {

}
