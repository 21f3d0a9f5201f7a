package com.zenbetra.googledrive;

/**
 * Placeholder for the plugin events; none are defined.
 */
public class PluginEvents {


}
