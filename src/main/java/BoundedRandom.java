import java.util.Random;

final class BoundedRandom extends Random {
	public BoundedRandom() {
		super();
	}
	public final int nextInRange(int minimum,int maximum) {
    	int number=super.next(8);
    	while (number<minimum || number>maximum) {
    		number=super.next(8);
    	}
    	return number;
	}
}
