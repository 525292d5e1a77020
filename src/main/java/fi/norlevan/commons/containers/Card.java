package fi.norlevan.commons.containers;

// One fixed-width record; columns are 1-based, and a value is cut short at the end of the line
public class Card {

	private final String line;

	public Card(String line) {
		this.line = line;
	}

	public String v(int column, int length) {
		// On a 12-character line, column 10 with length 5 gives the last 3 characters; past the
		// end gives empty.
		int start = Math.min(column - 1, line.length());
		int end = Math.min(start + length, line.length());
		return line.substring(start, end);
	}

	public String v(int column) {
		return v(column, 1);
	}

	@Override
	public String toString() {
		return line;
	}

}
