package app.tree.node;

/**
 * A leaf of a tree.  {@link app.tree.TreeBuilder} fills it and then normalises the histogram and
 * the mean over the leaf's row count itself.
 */
public class LeafNode implements TreeElement {

	/** Counts per bin, or shares once normalised. */
	public double[] histogram;

	/** The sum of the values added, or their mean once normalised. */
	public double mean;

	/** The number of rows the leaf was computed from. */
	public int count;


	public void initHistogram(int size)
	{
		histogram = new double[size];
	}

	public void increment(int bin)
	{
		histogram[bin]++;
	}

	public void addValue(double value)
	{
		mean += value;
	}

	/**
	 * Ends filling: a histogram that was never started becomes an empty one.  It doesn't
	 * normalise.
	 */
	public void finish()
	{
		if (histogram == null) { histogram = new double[0]; }
	}
}
