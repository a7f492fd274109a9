package util;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * Pinyin initials of names, used as the Alpha sort key.
 */
public class PinYinUtil {

	/**
	 * The first letter of each character's pinyin, upper case ("张三" gives "ZS"). Characters
	 * that have no pinyin (letters, digits, ...) are kept as they are, upper-cased.
	 */
	public static String getAleph(String text) {
		// text must not be null.
		StringBuilder aleph = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// For a character with several readings the first is taken, so its initial may differ
			// from how the name is spoken.
			String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(c);
			if (pinyins != null && pinyins.length > 0 && pinyins[0].length() > 0) {
				aleph.append(pinyins[0].charAt(0));
			} else {
				aleph.append(c);
			}
		}
		// Upper-casing at the end also turns a kept latin letter like "a" into "A".
		return aleph.toString().toUpperCase();
	}
}
