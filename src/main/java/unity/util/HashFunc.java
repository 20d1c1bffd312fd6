package unity.util;

import java.math.BigDecimal;

/**
 * This class contains some useful functions for hashing keys to buckets
 *
 */
public class HashFunc
{
	public static int getBucket(int hashValue, int numBuckets) {
		// Only the low 16 bits are used, so the result is never negative, e.g. -1 & 0xffff =
		// 65535, and 65535 % 10 = 5.
		return (hashValue & 0xffff) % numBuckets;
	}

        public static int getPartition(int hashValue, int numPartitions) {
		return (hashValue & 0xffff) % numPartitions;
	}

	/**
	 * Shifts out the bottom numBottomBits bits of value and masks the result
	 * with bitMaxVal - 1.
	 * <p>
	 * bitMaxVal is expected to be a power of 2, e.g. 2^6 gives the mask
	 * 00000000000000000000000000111111, so the result is the 6 bits of
	 * value above its bottom numBottomBits bits.
	 */
	public static int getHighBitValue(int value, int numBottomBits, int bitMaxVal)
	{
		// Shift out the bottom bits
		int result = value >> numBottomBits;
		// Compute mask ( like e.g. 2^4 => 1000 - 1 = 0111 )
		int mask = bitMaxVal - 1;
		return result & mask;
	}

	public static int hash(String key)
	{
		if (key == null)
			return 0;
		else
		{
			int hashVal=0;
			String k = key.trim();
			for(int i=0; i<k.length(); i++)
				hashVal = 37*hashVal + k.charAt(i);
			return hashVal;
		}
	}

	public static int hash(Object [] keys)
	{
		long hashVal=0;
		for(int i=0;i<keys.length; i++)
		{
			Object obj = keys[i];
			long tmpVal = 0;
			if (obj == null)
				tmpVal = 0;
			else if (obj instanceof Integer)
				tmpVal = ( (Integer)obj ).intValue();
			else if (obj instanceof String)
				tmpVal = hash( (String)obj );
			else if (obj instanceof Long)
				tmpVal = (int)((Long)obj).longValue();
			else if (obj instanceof BigDecimal)
				tmpVal = ( (BigDecimal)obj ).intValue();
			else if (obj instanceof Short)
				tmpVal = ( (Short)obj ).shortValue();
			else if (obj instanceof Double)
			{
				double dbvalue=((Double)obj).doubleValue();
				// Whole-valued doubles hash like the matching integer, so 3.0 and the Integer 3
				// land together.
				double rest=dbvalue%1;
				if (rest==0)
					tmpVal=((Double)obj).longValue();
				else
					tmpVal = hash( obj.toString() );
			}
			else
				tmpVal = hash( obj.toString() );
			// XOR does not depend on order, so keys {1,2} and {2,1} hash the same, and equal pairs
			// cancel to 0.
			hashVal ^= tmpVal;
		}
		return (int)hashVal;
	}

	public static int nextPower2(int n)
	{
		int i=1;
		// Starts at 2, so any n up to 2 gives 2; e.g. n=5 gives 8.
		while( (1<<i) < n)
			i++;
		return 1<<i;
	}

	public static byte numberBits(int num)
	{
		byte r = 0;
		int n = num;
		// Gives floor(log2(num)), e.g. 8 gives 3; 0, 1 and negatives give 0.
		while ((n >>= 1) >= 1) {
			r++;
		}
		return r;
	}

	public static int nextPrime(int num)
	{
		int n = num;
		// Even input moves to the next odd number, so 2 itself is never returned; e.g. 8 gives 11.
		if (n % 2 == 0)
			n++;
		while (!isPrime(n))
			n = n+2;
		return n;
	}

	public static boolean isPrime(int n)
	{
		if (n == 2 || n == 3)
			return true;
		else if (n == 1 || n % 2 == 0)
			return false;
		else
			for (int i=3; i*i <= n; i+=2)
				if (n%i == 0)
					return false;
		return true;
	}
}//end class HashFunc
