// Stand-in for the SWTResourceManager class that a GUI designer generates beside the code: only
// the three members eDEx calls. Each image and font is created once and reused; colors are the
// display's system colors, which need no disposal.
package org.eclipse.wb.swt;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static final Map<String, Image> IMAGES = new HashMap<String, Image>();
	private static final Map<String, Font> FONTS = new HashMap<String, Font>();

	/**
	 * Returns the image at the given class-path location, or null when there is none.
	 */
	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		Image image = IMAGES.get(key);

		if (image == null) {
			try (InputStream stream = clazz.getResourceAsStream(path)) {
				if (stream == null)
					return null;

				image = new Image(Display.getCurrent(), stream);
				IMAGES.put(key, image);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return image;
	}

	public static Font getFont(String name, int size, int style) {
		String key = name + '|' + size + '|' + style;
		Font font = FONTS.get(key);

		if (font == null) {
			font = new Font(Display.getCurrent(), name, size, style);
			FONTS.put(key, font);
		}

		return font;
	}

	public static Color getColor(int systemColorId) {
		return Display.getCurrent().getSystemColor(systemColorId);
	}

}
