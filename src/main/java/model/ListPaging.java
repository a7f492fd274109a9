package model;

import java.io.Serializable;

/**
 * One page of a paged list. The paging fields are filled with gson from the page's msg_data
 * ({"cursor":..., "total_count":..., ...}); the parsed items are attached with setObj.
 */
public class ListPaging implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Null when msg_data has no cursor. total_count is then 0.
	 */
	private String cursor;
	private int total_count;
	/**
	 * Untyped, so readers must cast it to whatever type was passed to setObj.
	 */
	private Object obj;

	public String getCursor() {
		return cursor;
	}

	public int getTotal_count() {
		return total_count;
	}

	public Object getObj() {
		return obj;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}
}
