package com.zenbetra.googledrive;

/**
 * Placeholder for the plugin connectors; none are defined.
 */
public class PluginConnectors {
}
