/*
 * Integer-only trigonometry on a scale of 100: sinScaled and cosScaled reduce the angle modulo 90,
 * read tableSine directly for remainders up to 45, and get the other value from squareRoot of
 * 100*100 minus its square; tanPercent divides one by the other.
 */
package solrora;

public class Algebra {
	

	public static int square(int sayi) {
		return sayi * sayi;
	}
	
	/**
	 * Applies Newton's step x - (x*x - num)/(2*x) with integer division, starting from num/2; y
	 * holds the size of the last step, so the loop ends once a step moves x by at most 1, and the
	 * last computed temp is returned.
	 */
	public static int squareRoot( int num ){
		int x = num/2, temp = 0;
		int y = num;
		while( y > 1 ){
			temp = x - ( (x*x - num)/(2*x) );
			y = Math.abs( x - temp );
			x = temp;
		}
		return temp;
	}
	
	public static int tanPercent(int deg){
		
		return (sinScaled(deg) *100 / cosScaled(deg));
	}
	
	public static int sinScaled(int deg){
		// Angles fold modulo 90, so 0, 90 and 180 all take the degMod == 0 branch; above 45 the
		// table is read at 90 - degMod.
		int degMod = deg % 90;
		if (degMod == 0)
			return 0;
		else if(degMod > 45)
			return squareRoot(100*100 - square(tableSine(90-degMod)));
		else
			return tableSine(degMod);
		
	}
	
public static int cosScaled(int deg){
		
		int degMod = deg % 90;
		if (degMod == 0)
			return 100;
		else if(degMod > 45)
			return tableSine(90-degMod);
		else
			return squareRoot(100*100 - square(tableSine(degMod)));
	}

/**
 * Returns the entry for deg % 46; entries rise from 0 to 70 across cases 0 to 45, and a negative
 * remainder matches no case and yields 0.
 */
private static int tableSine(int deg){
	int sine = 0;
	
	deg %= 46;
	
	switch (deg) {

	case 0:
		sine = 0;
		break;
	case 1:
		sine = 1;
		break;	
	case 2:
		sine = 3;
		break;	
	case 3:
		sine = 5;
		break;
	case 4:
		sine = 7;
		break;
	case 5:
		sine = 8;
		break;
	case 6:
		sine = 10;
		break;
	case 7: 
		sine = 12;
		break;
	case 8: 
		sine = 14;
		break;
	case 9: 
		sine = 15;
		break;
	case 10: 
		sine = 17;
		break;
	case 11: 
		sine = 19;
		break;
	case 12: 
		sine = 20;
		break;
	case 13: 
		sine = 22;
		break;
	case 14: 
		sine = 24;
		break;
	case 15: 
		sine = 25;
		break;
	case 16: 
		sine = 27;
		break;
	case 17: 
		sine = 29;
		break;
	case 18: 
		sine = 31;
		break;
	case 19: 
		sine = 32;
		break;
	case 20: 
		sine = 34;
		break;
	case 21: 
		sine = 36;
		break;
	case 22: 
		sine = 37;
		break;
	case 23: 
		sine = 39;
		break;
	case 24: 
		sine = 40;
		break;
	case 25: 
		sine = 42;
		break;
	case 26: 
		sine = 43;
		break;
	case 27: 
		sine = 45;
		break;
	case 28: 
		sine = 47;
		break;
	case 29: 
		sine = 48;
		break;
	case 30: 
		sine = 50;
		break;
	case 31: 
		sine = 51;
		break;
	case 32: 
		sine = 53;
		break;
	case 33: 
		sine = 54;
		break;
	case 34: 
		sine = 56;
		break;
	case 35: 
		sine = 57;
		break;
	case 36: 
		sine = 58;
		break;
	case 37: 
		sine = 60;
		break;
	case 38: 
		sine = 61;
		break;
	case 39: 
		sine = 63;
		break;
	case 40: 
		sine = 64;
		break;
	case 41: 
		sine = 65;
		break;
	case 42: 
		sine = 67;
		break;
	case 43: 
		sine = 68;
		break;
	case 44: 
		sine = 69;
		break;
	case 45: 
		sine = 70;
		break;
	}
	return sine;
	
}

			
}
