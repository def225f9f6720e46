/*
 * Returns a random int from minimum to maximum inclusive by offsetting nextInt over the span size.
 */
import java.util.Random;

final class BoundedRandom extends Random {
	public BoundedRandom() {
		super();
	}
	public final int nextInRange(int minimum,int maximum) {
    	int number=minimum+super.nextInt(maximum-minimum+1);
    	while (number<minimum || number>maximum) {
    		number=minimum+super.nextInt(maximum-minimum+1);
    	}
    	return number;
	}
}
