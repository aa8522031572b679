/*
 * Holds four fixed int values, shared as constants by implementing classes.
 */
package unnamed;

public interface Table {
	public static final int[] values = {
	   719370,
	   717322,
	   715274,
	   717322
   };
}
