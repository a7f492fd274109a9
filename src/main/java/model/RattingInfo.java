package model;

import java.io.Serializable;

/**
 * A doctor's rating summary ("ratting_info"): composite grade, number of ratings and the
 * newest rating.
 */
public class RattingInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The class has setters alone, and number is kept as a string rather than a count.
	 */
	private double composite_grade;
	private String number;
	private FirstRatting first_ratting;

	public void setComposite_grade(double composite_grade) {
		this.composite_grade = composite_grade;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setFirst_ratting(FirstRatting first_ratting) {
		this.first_ratting = first_ratting;
	}
}
