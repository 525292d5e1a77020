package fi.norlevan.commons.containers;

public class DateValue {

	private final int day;
	private final int month;
	private final int year;

	/**
	 * Each part may carry padding spaces; a part that isn't a number throws NumberFormatException.
	 */
	public DateValue(String day, String month, String year) {
		this.day = Integer.parseInt(day.trim());
		this.month = Integer.parseInt(month.trim());
		this.year = Integer.parseInt(year.trim());
	}

	public int getYearAsInt() {
		return year;
	}

	public String toIsoString() {
		return String.format("%04d-%02d-%02d", year, month, day);
	}

	@Override
	public String toString() {
		return day + "." + month + "." + year;
	}

}
