import java.util.Random;

final class BoundedRandom extends Random {
	public BoundedRandom() {
		super();
	}
	public final int nextInRange(int minimum,int maximum) {
    	int number=super.next(8);
    	while (number<0 || number>maximum) {
    		number=super.next(8);
    	}
    	return number;
	}
}
