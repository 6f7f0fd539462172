import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads and caches the game's images and localized strings.
 */
public final class Resources {

	/**
	 * Primary image cache. Indexed by slot constants.
	 */
	public static Image[] images = new Image[82];
	private static byte[] rawStrings;
	private static int currentTheme = -1;
	private static int currentPlayer;

	/**
	 * Returns image for given slot ID.
	 *
	 * <p>When the current player is 1, ball and player slots are mapped
	 * to the alternate slots from 60 on. Otherwise returns images[slot].</p>
	 */
	public static final Image getImage(int slot) {
		// Integer.MAX_VALUE is a sentinel for the offscreen buffer.
		if (slot == Integer.MAX_VALUE) return GameCanvas2.blankImage;

		// Slot layout: 0-6 core, 7-15 ball, 16-28 male, 29-41 female, 42-50 extreme, 51-59
		// classic, then 60-68 and 69-81 for the second player. Male and female both map to 69, so
		// slot 9 becomes 62, and slots 20 and 33 both become 73.
		if (currentPlayer == 1) {
			if (slot >= 7 && slot <= 15) {
				slot = 60 + (slot - 7);
			} else if (slot >= 16 && slot <= 28) {
				slot = 69 + (slot - 16);
			} else if (slot >= 29 && slot <= 41) {
				slot = 69 + (slot - 29);
			}
			// slots outside these ranges fall through to normal lookup
		}
		return images[slot];
	}

	/**
	 * Switch between "classic" and "extreme" visual themes.
	 * Loads core data plus the appropriate theme dataset.
	 * Skips if already on the requested theme.
	 *
	 * @param use 0 = extreme, otherwise classic
	 */
	public static final void setTheme(int use) {
		// currentTheme starts at -1 and clearImages resets it, so the first call after either one
		// always loads.
		if (currentTheme == use) return;
		loadImages("core.dat", null, 0, 6);
		if (use == 0) {
			loadImages("extreme.dat", null, 42, 50);
		} else {
			loadImages("classic.dat", null, 51, 59);
		}
		currentTheme = use;
	}

	public static final void clearImages() {
		int i = images.length - 1;
		while (i >= 0) {
			images[i] = null;
			i--;
		}
		System.gc();
		currentTheme = -1;
	}

	/**
	 * Load ball + male/female sprites with recoloring.
	 * Each player gets a unique color via palette lookup and PNG PLTE chunk replacement.
	 *
	 * @param playerIndex 0=first player (uses image slots 7-41), otherwise slots 60-81
	 * @param paletteIndex color palette entry
	 * @param styleIndex   0=male, otherwise female
	 */
	public static final void loadPlayerSprites(int playerIndex, int paletteIndex, int styleIndex) {
		DataFile paletteFile = new DataFile("/palettes.dat");
		// setTheme must run first, because at -1 this offset is negative. Each theme has 15
		// entries: the ball entry, then the gender entry 5 (male) or 10 (female) later. Theme 1
		// with palette 2 gives ball 17, male 22 and female 27.
		int paletteOffset = currentTheme * 5 * 3 + paletteIndex;
		byte[] ballPalette = paletteFile.readEntry(paletteOffset);
		byte[] genderPalette = paletteFile.readEntry(paletteOffset + 5 + styleIndex * 5);
		paletteFile.close();
		boolean firstPlayer = (playerIndex == 0);
		// The second player always fills 60-68 and 69-81, whatever the style.
		loadImages("ball.dat", ballPalette, firstPlayer ? 7 : 60, firstPlayer ? 15 : 68);

		if (styleIndex != 0) {
			loadImages("female.dat", genderPalette, firstPlayer ? 29 : 69, firstPlayer ? 41 : 81);
		} else {
			loadImages("male.dat", genderPalette, firstPlayer ? 16 : 69, firstPlayer ? 28 : 81);
		}
	}

	public static final void setCurrentPlayer(int value) {
		currentPlayer = value;
	}

	/**
	 * Read a .dat file sequentially and store each entry as an Image.
	 *
	 * @param filename  asset filename (e.g. "core.dat")
	 * @param palette   optional palette for recoloring (null = no recoloring)
	 * @param startSlot first image slot to fill
	 * @param endSlot   last image slot to fill (inclusive)
	 */
	private static void loadImages(String filename, byte[] palette, int startSlot, int endSlot) {
		DataFile df = new DataFile("/" + filename);
		int slot = startSlot;
		// A failing entry (null data or a bad image) leaves its slot unchanged and moves on, so
		// the loop always ends.
		while (slot <= endSlot) {
			try {
				byte[] data = df.readNext();
				if (palette != null) {
					data = recolorPng(data, palette);
				}
				Image img = Image.createImage(data, 0, data.length);
				images[slot] = img;
				slot++;
			} catch (Throwable ex) {
				slot++;
			}
		}
		df.close();
	}

	/**
	 * Recolor a PNG image by replacing its PLTE (palette) chunk.
	 *
	 * <p>PNG files use chunks for metadata. The palette colors are stored in a PLTE chunk.
	 * This method scans through the PNG file chunk by chunk, and when it finds a PLTE chunk,
	 * overwrites its contents with our custom palette bytes.</p>
	 *
	 * @param data raw PNG file bytes
	 * @param palette replacement palette data to write into the PLTE chunk
	 */
	private static byte[] recolorPng(byte[] data, byte[] palette) {
		// Starts at 8, past the signature, and stops 12 bytes short so the length and type reads
		// stay in bounds. chunkLen adds 4 for the CRC, so a step of chunkLen + 8 also skips the
		// length and type fields. The array is changed in place.
		int limit = data.length - 12;
		for (int i = 8; i < limit; ) {
			int chunkLen = (data[i] << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8 | (data[i + 3] & 0xff)) + 4;
			if (data[i + 4] == 80 && data[i + 5] == 76 && data[i + 6] == 84 && data[i + 7] == 69) {
				System.arraycopy(palette, 0, data, i + 8, chunkLen < palette.length ? chunkLen : palette.length);
				break;
			}
			i += chunkLen + 8;
		}
		return data;
	}

	/**
	 * Draw a clipped sprite region from a sprite sheet.
	 *
	 * @param graphics graphics context
	 * @param img source image
	 * @param destX destination x
	 * @param destY destination y
	 * @param srcX source x offset in image
	 * @param srcY source y offset in image
	 * @param width  sprite width
	 * @param height sprite height
	 * @param flip draw through GameCanvas.drawRegion instead of drawImage
	 */
	public static final void drawClipped(Graphics graphics, Image img, int destX, int destY, int srcX, int srcY, int width, int height, boolean flip) {
		int origClipX = graphics.getClipX();
		int origClipY = graphics.getClipY();
		int origClipW = graphics.getClipWidth();
		// The clip height comes from GameCanvas2.clipHeight, which this method sets together with
		// setClip and restores afterwards.
		int origClipH = GameCanvas2.clipHeight;

		int clipX = destX, clipY = destY;
		int curX = destX, curY = destY, curW = width, curH = height;

		// Example: destX -5 against clip x 0 with width 20 gives curX 0 and curW 15, and srcX
		// grows by 5, so the hidden columns are skipped.
		if (clipX < origClipX) {
			int delta = clipX - origClipX;
			curX = origClipX;
			curW = width + delta;
			srcX -= delta;
		}
		if (curX + curW > origClipX + origClipW) {
			curW -= curX + curW - (origClipX + origClipW);
		}
		if (clipY < origClipY) {
			int delta = clipY - origClipY;
			curY = origClipY;
			curH = height + delta;
			srcY -= delta;
		}
		if (curY + curH > origClipY + origClipH) {
			curH -= curY + curH - (origClipY + origClipH);
		}

		GameCanvas2.clipHeight = curH;
		graphics.setClip(curX, curY, curW, curH);

		if (!flip) {
			// Offsetting by srcX and srcY puts that source point at curX, curY.
			graphics.drawImage(img, curX - srcX, curY - srcY, Graphics.LEFT + Graphics.TOP);
		} else {
			GameCanvas.drawRegion(graphics, img, curX - srcX, curY - srcY, Graphics.LEFT + Graphics.TOP, 8192);
		}

		// Both are restored so that later draws see the caller's clip.
		GameCanvas2.clipHeight = origClipH;
		graphics.setClip(origClipX, origClipY, origClipW, origClipH);
	}

	/**
	 * loads all the strings from a localization .loc file
	 *
	 * @param i index of the string block, 0 for game strings
	 * @return the game strings for block 0, otherwise null
	 */
	public static final String[] loadStrings(int i) {
		// Only block 0 is parsed into strings.
		loadLocale(i);
		String[] strings1 = null;
		if (i == 0) {
			strings1 = parseStrings(-1);
			if (i != 0) rawStrings = null;
		}
		return strings1;
	}

	public static final String formatPlaceholder(String s, String s2) {
		// Replaces only the first "%1" and trims the argument: "P%1" with " 2" gives "P2".
		int idx = -1;
		if ((idx = s.indexOf("%1")) >= 0)
			return s.substring(0, idx) + s2.trim() + s.substring(idx + "%1".length());
		return s;
	}

	public static final void loadLocale(int locale) {
		rawStrings = null;
		System.gc();
		String prop;
		// Force-Locale wins; otherwise the first two letters of microedition.locale are used, and
		// otherwise "en".
		if ((prop = GameMidlet.instance.getAppProperty("Force-Locale")) == null)
			if ((prop = System.getProperty("microedition.locale")) != null && prop.length() >= 2)
				prop = prop.substring(0, 2);
			else prop = "en";
		DataFile dataFile = new DataFile("/" + prop + ".loc");
		rawStrings = dataFile.readEntry(locale);
		// If the file did not load, this falls back to Force-Locale or "en".
		if (!dataFile.loaded) {
			dataFile.close();
			if ((prop = GameMidlet.instance.getAppProperty("Force-Locale")) == null)
				prop = "en";
			dataFile = new DataFile("/" + prop + ".loc");
			rawStrings = dataFile.readEntry(locale);
		}
		dataFile.close();
	}

	public static final String[] parseStrings(int i) {
		int statePos = 0;
		int j = 2;
		int strl = 0;
		int dataLen = rawStrings.length;
		// A two-byte big-endian count comes first, then each string with a length prefix.
		int stringCount = (rawStrings[0] << 8) + (rawStrings[1] & 0xff);

		String[] results = null;
		if (i == -1) results = new String[stringCount];

		// Any read error ends parsing and returns what has been filled so far.
		try {
			while (j < dataLen) {
				// A length byte above 127 starts a two-byte length: 0x81 0x05 gives 1 << 7 | 5 =
				// 133.
				if ((strl = rawStrings[j++] & 0xff) > 127)
					strl = (strl & 0x7f) << 7 | rawStrings[j++];
				if (i != -1 && i != statePos) j += strl;
				else {
					String decoded = decodeUtf8(rawStrings, j, strl);
					j += strl;
					if (i != -1) return new String[] {decoded};
					results[statePos] = decoded;
				}
				statePos++;
			}
		} catch (Exception ex) {
		}
		return results;
	}

	public static final String decodeUtf8(byte[] data, int startPos, int byteLen) {
		// Sizing by byte count is enough, since every char takes at least one byte.
		char[] tempChars = new char[byteLen];
		int charCount = 0;
		for (int pos = startPos; pos < byteLen + startPos; ) {
			int cur = data[pos] & 0xff;

			// Only one-, two- and three-byte sequences are decoded.
			if (cur >= 128) {
				if (cur < 224) {
					cur = ((cur & 0x1f) << 6) | (data[++pos] & 0x3f);
				} else {
					// Three-byte sequence; the byte order mark is skipped
					if ((cur = ((cur & 0xf) << 12) | ((data[++pos] & 0x3f) << 6) | (data[++pos] & 0x3f)) == 65279) {
						pos++;
						continue;
					}
				}
			}
			// Code points above 255 are shifted down by 848, so 1040 becomes 192.
			if (cur > 255) cur -= 848;
			tempChars[charCount++] = (char) cur;
			pos++;
		}
		return new String(tempChars, 0, charCount);
	}
}
