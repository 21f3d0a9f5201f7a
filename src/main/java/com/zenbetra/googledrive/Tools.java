/*
 * Two static helpers: one opens a URL in the system browser, the other frames multiline text in a
 * box-drawing border for log output. openWebsite uses xdg-open on Linux and java.awt.Desktop
 * elsewhere, and logs every failure instead of throwing.
 */
package com.zenbetra.googledrive;

import com.zenbetra.googledrive.TouchPortal.Logger;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class Tools {

	/**
	 * Opens a webbrowser page (Default browser) with a given URL
	 *
	 * @param url - the web URL to open
	 */
	public static void openWebsite(String url) {
		// Only spaces are escaped, so "a b" becomes "a%20b" and the URI constructor can parse it.
		url = url.replace(" ", "%20");

		if (OS.isLinuxOs()) {

			Runtime runtime = Runtime.getRuntime();
			try {

				// exec starts the external opener and returns without waiting for it to finish.
				runtime.exec(new String[] { "xdg-open", url });

			} catch (IOException e) {
				Logger.get().logError("Could not load " + url + " (IOException): " + e.getLocalizedMessage());
			} catch (Exception e1) {
				Logger.get().logError("Could not load " + url + " (Exception): " + e1.getLocalizedMessage());
			}
		} else {
			// Both checks come first because Desktop.getDesktop throws when the platform has no
			// desktop support.
			if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				Desktop desktop = Desktop.getDesktop();
				try {
					desktop.browse(new URI(url));

				} catch (IOException error) {
					Logger.get().logError("Could not load " + url + " (IOException): " + error.getLocalizedMessage());
				} catch (URISyntaxException e1) {
					Logger.get().logError("Could not load " + url + " (URISyntaxException): " + e1.getLocalizedMessage());
				} catch (Exception e) {
					Logger.get().logError("Could not load " + url + " (Exception): " + e.getLocalizedMessage());
				}

			} else {
				Logger.get().logError("Could not load url because no default browser is available on your system. ");
			}
		}
	}

	public static String renderBoxedLog(int width, String text) {
		String[] rawLines = text.split("\n");
		List<String> lines = new ArrayList<>();

		for (String raw : rawLines) {
			// Wrapping is by character count, not by word. With width 5, "abcdefghij k" becomes
			// "abcde", "fghij" and " k".
			while (raw.length() > width) {
				lines.add(raw.substring(0, width));
				raw = raw.substring(width);
			}
			lines.add(raw);
		}

		StringBuilder sb = new StringBuilder();

		// Top border
		sb.append("╔");
		// The border is width+2 wide to cover the single space on each side of the content.
		for (int i = 0; i < width + 2; i++) sb.append("═");
		sb.append("╗\n");

		// Lines
		for (String line : lines) {
			sb.append("║ ").append(line);
			// Every row is padded to exactly width characters, so the right edges line up. The
			// count is never negative because wrapping already capped each line at width.
			for (int i = 0; i < width - line.length(); i++) sb.append(" ");
			sb.append(" ║\n");
		}

		// Bottom border
		sb.append("╚");
		for (int i = 0; i < width + 2; i++) sb.append("═");
		sb.append("╝");

		return sb.toString();
	}

}
