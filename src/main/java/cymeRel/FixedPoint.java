/*
 * Stores a number scaled by 10000 in a long, so 1.5 is 15000, and recomputes intPart after every
 * change so callers can read the whole part without dividing.
 */
package cymeRel;

public final class FixedPoint
{
	public long value = 0;
	public int intPart = 0;
	
	private void updateIntPart()
	{
		// Division truncates toward zero, so -15000 gives -1 rather than -2.
		intPart = (int)(value / 10000L);
	}
	
    public FixedPoint(int n)
    {
        value = n * 10000;
        updateIntPart();
    }

    public FixedPoint(long n)
    {
        value = n;
        updateIntPart();
    }

    public FixedPoint(int whole, int fraction)
    {
        // The fraction is added raw, so (2, 5000) gives 25000, while (0, 5000) gives 0.5. With
        // a negative whole part the fraction pulls the value toward zero.
        value = whole != 0 ? whole * 10000 + fraction : fraction;
        updateIntPart();
    }

    public final void setFromParts(int whole, int fraction)
    {
    	value = whole != 0 ? whole * 10000 + fraction : fraction;
        updateIntPart();
    }

    public final void add(FixedPoint other)
    {
        value += other.value;
        updateIntPart();
    }

    public final void multiply(FixedPoint other)
    {
        value *= other.value;
        // The product carries the scale twice, and dividing once restores it: 15000 × 20000 /
        // 10000 = 30000, that is 1.5 × 2.0 = 3.0.
        value /= 10000L;
        updateIntPart();
    }

    public final void scale(long multiplier)
    {
        // The multiplier is a plain integer. Scaling it by 10000 and dividing back leaves value
        // times multiplier, so 3 turns 20000 into 60000.
        value *= multiplier * 10000L;
        value /= 10000L;
        updateIntPart();
    }

    public final void assign(FixedPoint obj)
    {
        value = obj.value;
        updateIntPart();
    }

    public final String toString()
    {
    	return String.valueOf(value);
    }
}
