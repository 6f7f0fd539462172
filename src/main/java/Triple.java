/**
 * Holds three integer values.
 */
public final class Triple {

	public int first;
	public int second;
	public int third;

	public Triple(int first, int second, int third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	/**
	 * Leaves all three values at 0, the Java default for int fields.
	 */
	public Triple() {
	}
}
