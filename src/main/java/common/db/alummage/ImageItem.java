package common.db.alummage;

import java.io.Serializable;

/**
 * One image of the album: its file path and whether it is picked.
 */
public class ImageItem implements Serializable {
	/**
	 * Null until set. isSelected starts false, so a new item is not picked.
	 */
	public String imagePath;
	public boolean isSelected;
}
