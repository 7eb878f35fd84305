package STTH;

public final class b {

	// position of each index within subset, -1 where the index is not in it
	public static final int map[] = new int[] {
		0,
		1,
		2, 
		-1, 
		3,
		4,
		5, 
		-1, 
		6,
		7,
		-1
	};
	
	/**
	 * Inverse of map, e.g. map[4] is 3 and subset[3] is 4.
	 */
	public static final int subset[] = new int[] {
		0,
		1,
		2,
		4,
		5,
		6,
		8,
		9
	};
}
