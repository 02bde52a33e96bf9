package app.tree;

import app.dataset.DataRow;
import app.dataset.DataTable;
import app.sort.PairedArraySorter;
import app.tree.node.LeafNode;
import app.tree.node.TreeElement;
import app.tree.node.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * <p>Builds random decision trees from a {@link DataTable}.  Nodes are split level by level on
 * randomly chosen attributes until the depth is reached or a node holds no more rows than the
 * minimum size.  The last <code>window</code> columns of the table are the target columns, and
 * leaves are computed from them according to the mode.</p>
 */
public class TreeBuilder {
	
	public static final byte MODE_HISTOGRAM = 0;
	public static final byte MODE_MEAN = 1;
	public static final byte MODE_COUNT = 2;
	
	
	private Random random;
	private DataTable table;
	private int depth;
	private int minSize;
	private int window;
	private byte mode;
	private List pending;
	private List pendingIndices;
	private Map parents;

	
	/**
	 * Base constructor.
	 * @param seed	Seed to use in pseudo-random methods.
	 * @param mode	A constant used to select the type of leaf to create.
	 * @see TreeBuilder#MODE_HISTOGRAM
	 * @see TreeBuilder#MODE_MEAN
	 * @see TreeBuilder#MODE_COUNT
	 */
	public TreeBuilder(long seed, byte mode) {
		this.random = new Random(seed);
		this.mode = mode;
		this.window = 1;
	}
	
	
	/*******************************************************************
	 *  					Accessors                                        *
	 ******************************************************************/
	
	public void setWindow(int window) 
	{
		this.window = window;
	}

	public DataTable getTable() 
	{
		return table;
	}

	public void setTable(DataTable table) 
	{
		this.table = table;
	}

	/**
	 * 
	 * @return	The max number of levels below which nodes will be of type leaf.
	 */
	public int getDepth() 
	{
		return depth;
	}

	/**
	 * Sets the depth, capped at the column count minus the window plus one.
	 * @param depth	The requested depth.
	 */
	public void setDepth(int depth) 
	{
		// Needs the table set first. With 10 columns and a window of 1, any depth of 10 or more
		// becomes 10.
		this.depth = depth >= table.getColumnCount() - window + 1 
			? table.getColumnCount() - window + 1 : depth;
	}

	public int getMinSize() 
	{
		return minSize;
	}

	public void setMinSize(int minSize) 
	{
		this.minSize = minSize;
	}

	public int getWindow() 
	{
		return window;
	}

	/**
	 * Reseeds the random generator.
	 * @param seed	The new seed.
	 */
	public void setSeed(long seed) 
	{
		this.random = new Random(seed);
	}
		
	
	/*******************************************************************
	 *                            Public Methods                                *
	 ******************************************************************/
	
	/**
	 * Sets up the queues used while growing a tree.
	 */
	public void initQueues()
	{
		pending = new LinkedList();
		pendingIndices = new LinkedList();
		parents = new HashMap();
	}
	
	/**
	 * Releases the queues used while growing a tree.
	 */
	public void clearQueues()
	{
		pending = null;
		pendingIndices = null;
		parents = null;
	}
	/**
	 * Builds a number of trees.
	 * @param size	Number of trees.
	 * @return An array of trees.
	 */
	public TreeElement[] buildTables(int size) {

		TreeElement[] trees = new TreeElement[size];
		for (int i = 0; i < trees.length; i++) {
			trees[i] = growTree();
		}
		clearQueues();
		
		return trees;
	}
	
	/*******************************************************************
	 *                            Private Methods                                *
	 ******************************************************************/
	/**
	 * Grows a single tree from the table.
	 * @return A model, or null if no tree could be grown.
	 */	  	
	private TreeElement growTree() 
	{					
		TreeElement tree = null;
		
		// Initialize data.
		initQueues();
		
		try {
			
			// No tree if the depth is 1 or the table has too few rows.
			if (depth != 1 && table.getRowCount() > minSize) {
				
				// Initialize a root.
				TreeNode root = new TreeNode();
				
				try {
					
					// Initialize a stack of backlog leaves.
					int[] indices = new int[table.getRowCount()];
					for (int i = 0; i < table.getRowCount(); i++) { indices[i] = i;	}
					
					pending.add(root);
					pendingIndices.add(indices);
					
					// Iterate until done.
					for (int i = 0; i < depth; i++) {
						
						// Each call splits every pending node one level and replaces the backlog
						// with their children, so the loop bounds tree height by depth.
						splitNode(root);
						
						if (pending.isEmpty()) { break; }
					}
					
					// Create leaves from remaining backlog.
					TreeElement t = null;
					Iterator indexIt = pendingIndices.iterator();
					
					// Nodes still pending after the depth loop become leaves in place in their
					// parent's children; pending and pendingIndices stay aligned one to one.
					for (Iterator it = pending.iterator(); it.hasNext();) {
						
						t = (TreeElement) it.next();	
						indices = (int[]) indexIt.next();
						
						// The root has no parent entry, so if it is still pending here the lookup
						// gives null and the catch below returns the bare root.
						TreeNode parent = (TreeNode) parents.get(t);
						
						for (int i = 0; i < parent.children.length; i++) {
							
							if (parent.children[i].equals(t)) {
								
								parent.children[i] = (TreeElement) computeLeaf(t, indices);
								parents.remove(t);
								break;
							}
						}
					}
				} catch (Throwable e) { return root; }
				
				// Store the root.
				tree = root;
			}
		} catch (Throwable e) { }
		
		return tree;
	}
	
	
	/**
	 * Splits every pending node one level and replaces the backlog with the new child nodes.
	 * @param element	The root of the tree being grown.
	 */
	private void splitNode(TreeElement element) 
	{

		try {
			
			// Aliases.
			int[] attributes = table.getAttributes();
			
			// New pending lists.
			List newPending = new LinkedList();
			List newPendingindices = new LinkedList();
			
			// Iterate through each leaf in the current backlog.
			TreeElement t = null;
			// pending and pendingIndices are walked in step; each node's rows are the int array at
			// the same position.
			Iterator indexIt = pendingIndices.iterator();
			
			TreeElement tree = element;
			
			for (Iterator it = pending.iterator(); it.hasNext();) {
				
				t = (TreeElement) it.next();
				TreeNode tNode = (TreeNode) t;
				
				// Get the indices for these nodes.
				int [] indices = (int []) indexIt.next();
				
				// If the leaf has fallen within the minimum size, create a leaf.
				if (indices.length <= minSize) { 

					TreeNode parent = (TreeNode)parents.get(t);
					
					for (int i = 0; i < parent.children.length; i++) {
						
						if (parent.children[i].equals(t)) { 
							
							parent.children[i] = (TreeElement)computeLeaf(tNode, indices);
							parents.remove(t);
							break;
						}
					}
					
					tNode.complete(); continue; 
				}
				
				// Choose a random attribute.
				int att = chooseAttribute(tNode, (TreeNode) tree, table.getRow(indices[0]));
				
				// No usable attribute left, so the node is turned into a leaf in its parent.
				if (att == -1) { 
					
					TreeNode parent = (TreeNode)parents.get(t);
					
					for (int i = 0; i < parent.children.length; i++) {
						
						if (parent.children[i].equals(t)) { 
							
							parent.children[i] = (TreeElement)computeLeaf(tNode, indices);
							parents.remove(t);
							break;
						}
					}
					
					tNode.complete(); continue; 
				}
				
				// Split on the chosen attribute.
				tNode.attribute = att;
				
				// ALPHA branch.
				if (attributes[att] > 0) {
					
					// Initialize a new fork.
					tNode.initFork(attributes[att]);
					
					// Populate attribute values.
					int[] avs = new int[indices.length];
					
					for (int i = 0; i < indices.length; i++) {
						avs[i] = (int)table.getRow(indices[i]).getValue(att);
					}

					// Sort the indices by attribute value.
					PairedArraySorter.sortIntsWithInts(avs, indices);
					
					// After sorting, each position where the value changes starts a new group;
					// e.g. values 2,2,5,7,7 give cuts 2, 3 and the final 5, so groups are rows
					// 0-1, 2 and 3-4.
					double current = avs[0];
					List cuts = new ArrayList();
					
					for (int c = 0; c < avs.length; c++) {
						if (avs[c] != current) {
							current = avs[c];
							cuts.add(new Integer(c));
						}
					}
					
					// Add the last cut.
					cuts.add(new Integer(avs.length));
					
					// Create nodes or leaves.
					int beginIndex = 0, nPos = 0;
					for (Iterator cita = cuts.iterator(); cita.hasNext();) {

						nPos = ((Integer) cita.next()).intValue();

						int[] subIndices = new int[nPos - beginIndex];						
						System.arraycopy(indices, beginIndex, subIndices, 0,
								nPos - beginIndex);

						// Create a leaf, or a node to split later.
						if (subIndices.length <= minSize) {
							
							LeafNode childLeaf = new LeafNode();
							computeLeaf(childLeaf, subIndices);
							// A child is keyed by its group's attribute value, the last value
							// before the cut.
							tNode.setChild(avs[nPos - 1], childLeaf);
						} else {
							TreeNode leaf = new TreeNode();
							tNode.setChild(avs[nPos - 1], leaf);
							newPending.add(leaf);
							newPendingindices.add(subIndices);
							parents.put(leaf, t);
						}

						beginIndex = nPos;
					}
					tNode.complete(); 
					
				}
				// NUM branch.
				else {
					
					// Initialize a new fork.
					tNode.initFork(2);
					
					double[] values = new double[indices.length];
					int nanCount = 0;

					Set set = new HashSet();
					for (int i = 0; i < indices.length; i++) {
						
						double val = table.getRow(indices[i]).getValue(att);
						if (val == Double.MAX_VALUE) {nanCount++;}
						values[i] = val;
						set.add(new Double(val));
					}
					
					// A single distinct value cannot be split.
					if (set.size() == 1) { 
						
						// Create a leaf if no random choice and stop branching.
						if (indices.length <= minSize) { 
							TreeNode parent = (TreeNode)parents.get(t);
							if (parent != null) {
								for (int i = 0; i < parent.children.length; i++) {

									if (parent.children[i].equals(t)) {

										parent.children[i] = (TreeElement)computeLeaf(tNode, indices);
										parents.remove(t);
										break;
									}
								}
							}else {
								tree = (TreeElement) computeLeaf(tNode, indices);
							}
							tNode.complete();
						}
						// Put it back in its original list but with a new attribute.
						else { tNode.attribute = -1; newPending.add(tNode); newPendingindices.add(indices); }						
						continue; 
					}
										
					List list = new ArrayList(set);
					Collections.sort(list);
					
					// With two distinct values the smaller one splits them; with more, the split
					// value is drawn from the inner values, never the smallest or largest. E.g.
					// sorted 1,3,4,9 draws index 1 or 2, so 3 or 4.
					if (set.size() <= 2) {
						tNode.splitValue = ((Double) list.get(0)).doubleValue();	
					}
					else {
						tNode.splitValue = ((Double) list.get(random.nextInt(list.size() - 2) + 1)).doubleValue();						
					}

					// Sort the indices by value.
					PairedArraySorter.sortDoublesWithInts(values, indices);

					// Find the position of the split value.
					int mid = Arrays.binarySearch(values, tNode.splitValue);
					
					// Move to the last occurrence of the split value.
					while (mid < values.length && values[mid] == values[mid + 1]) {
						mid++;
					}
					
					// Parse indices up to and including the middle one.
					int[] subIndices = new int[mid + 1];
					System.arraycopy(indices, 0, subIndices, 0, mid + 1);
					
					// If the number of rows falls within minimum size, add a leaf.
					if (subIndices.length <= minSize) {
						
						LeafNode childLeaf = new LeafNode();
						computeLeaf(childLeaf, subIndices);
						tNode.setChild(1, childLeaf);
					}
					// Otherwise make the tree a branch.
					else { 
						
						TreeNode leaf = new TreeNode();
						tNode.setChild(1, leaf);
						newPending.add(leaf);
						newPendingindices.add(subIndices);
						parents.put(leaf, t);
					}					
					
					// Values greater than the split value.
					int subLength = values.length - nanCount - mid - 1;
					
					if (subLength > 0) {
						
						subIndices = new int[subLength];
						System.arraycopy(indices, mid + 1, subIndices, 0, subLength);
						
						// If within minimum size, add a right leaf.
						if (subIndices.length <= minSize) {
						
							LeafNode childLeaf = new LeafNode();
							computeLeaf(childLeaf, subIndices);
							tNode.setChild(2, childLeaf);
						}
						// Otherwise make the tree a branch.
						else { 
							
							TreeNode leaf = new TreeNode();
							tNode.setChild(2, leaf);
							newPending.add(leaf);
							newPendingindices.add(subIndices);
							parents.put(leaf, t);
						}
					}
					
					// Missing values.
					if (nanCount >  0) {
						
						// Missing values equal Double.MAX_VALUE, so after sorting they fill the
						// tail of indices; they go to child 0.
						subIndices = new int[nanCount];
						System.arraycopy(indices, values.length - nanCount, subIndices, 0, nanCount);
						
						// If within minimum size, add a missing value leaf.
						if (subIndices.length <= minSize) {
							
							LeafNode childLeaf = new LeafNode();
							computeLeaf(childLeaf, subIndices);
							tNode.setChild(0, childLeaf);
						}
						// Otherwise make the left tree a branch.
						else {
							
							TreeNode leaf = new TreeNode();
							tNode.setChild(0, leaf);
							newPending.add(leaf);
							newPendingindices.add(subIndices);
							parents.put(leaf, t);
						}
					}
					
					tNode.complete();
				}
							
				// The split node is not made a leaf later, so its parent entry is no longer
				// needed.
				parents.remove(t);
			}
					
		// Update the backlogs.
		pending = newPending;
		pendingIndices = newPendingindices;
		} catch (Throwable e) {
		}
	}
	
	/**
	 * Computes a leaf of the type selected by the mode.
	 * @param parent	A leaf whose data could be used.
	 * @param indices	The rows to compute the leaf from.
	 * @return The computed leaf, or null for an unknown mode.
	 */
	private LeafNode computeLeaf(TreeElement parent, int[] indices)
	{
		LeafNode newLeaf = null; 
				
		try {
			// An unknown mode returns null, so the parent's child slot is set to null.
			switch (mode) {
				case MODE_HISTOGRAM : newLeaf = leafMean(parent, indices); break;
				case MODE_MEAN      : newLeaf = leafAverage(parent, indices); break;
				case MODE_COUNT     : newLeaf = leafCounts(parent, indices); break;
			}
		} catch (Throwable e) {
		}
		
		return newLeaf;
	}
	
	/**
	 * Gets a histogram leaf.
	 * @param parent	A leaf whose data could be used.
	 * @param indices	The rows for which to build the histogram.
	 * @return A leaf holding the frequencies of the last column's values
	 * over the selected rows.
	 */
	private LeafNode leafMean(TreeElement parent, int[] indices)
	{
		LeafNode newLeaf = null; 
				
		try {
			if (parent instanceof LeafNode) {
				newLeaf = (LeafNode) parent;
			}
			else {
				newLeaf = new LeafNode();
			}
			
			// The histogram is sized by the type of the first target column; each target column
			// adds its value once per row, so dividing by the row count gives shares summing to
			// window.
			newLeaf.initHistogram(table.getAttributes()[table.getColumnCount() - window]);
			
			for (int i = 0; i < indices.length; i++) {
				int row = indices[i];
				for (int w = 0; w < window; w++) {
					newLeaf.increment((int)table.getRow(row).getValue(table.getColumnCount() - window + w));
				}
			}
			
			// Normalize, set to leaf, and return.
			newLeaf.finish();
			
			for (int j = 0; j < newLeaf.histogram.length; j++) {
				
				newLeaf.histogram[j] /= (double)indices.length;
			}
			
			newLeaf.count = indices.length;
			
		} catch (Throwable e) {
		}
		
		return newLeaf;
	}

	/**
	 * Gets a mean leaf.
	 * @param parent	A leaf whose data could be used.
	 * @param indices	The rows for which to calculate the mean.
	 * @return A leaf holding the average of the first target column
	 * over the selected rows.
	 */
	private LeafNode leafAverage(TreeElement parent, int[] indices)
	{
		LeafNode newLeaf = null; 
				
		try {
			if (parent instanceof LeafNode) {
				newLeaf = (LeafNode) parent;
			}
			else {
				newLeaf = new LeafNode();
			}
			
			for (int i = 0; i < indices.length; i++) {
				
				newLeaf.addValue(table.getRow(indices[i]).getValue(table.getColumnCount() - window));
			}
			
			// Normalize, mean, set to leaf, and return.
			newLeaf.finish();
			
			// addValue is assumed to sum into mean, so this turns the sum into the average; an
			// empty index array divides by zero.
			newLeaf.mean /= (double)indices.length;
			newLeaf.count = indices.length;
			
		} catch (Throwable e) {
		}
		
		return newLeaf;
	}
	
	/**
	 * Gets a count leaf.
	 * @param parent	A leaf whose data could be used.
	 * @param indices	The rows for which to count.
	 * @return A leaf holding, per target column, the share of the selected rows
	 * equal to 1, and the average number of such columns per row.
	 */
	private LeafNode leafCounts(TreeElement parent, int[] indices)
	{
		LeafNode newLeaf = null; 
				
		try {
			if (parent instanceof LeafNode) {
				newLeaf = (LeafNode) parent;
			}
			else {
				newLeaf = new LeafNode();
			}
			
			// One histogram slot per target column.
			newLeaf.initHistogram(window);
			
			// The average count per row in the indices.
			for (int i = 0; i < indices.length; i++) {
				
				int row = indices[i];
				int count = 0;
				for (int j = 0; j < window; j++) {
					// A target column counts only when its value is exactly 1.0.
					if (table.getRow(row).getValue(table.getColumnCount() - window + j) == 1.0) {
						
						newLeaf.increment(j);
						count++;			
	
					}
				}

				newLeaf.addValue((double) count);	
			}
			
			// Normalize.
			newLeaf.finish();
			
			for (int i = 0; i < newLeaf.histogram.length; i++) {
				
				// Each slot becomes the share of rows with that target column at 1; mean becomes
				// the average number of such columns per row. E.g. 4 rows with counts 1,2,0,1 give
				// mean 1.0.
				newLeaf.histogram[i] /= (double)indices.length;
			}
			
			// Normalize over the row count.
			newLeaf.mean /= (double)indices.length;
			
			// Set to the leaf, and return.
			newLeaf.count = indices.length;
			
		} catch (Throwable e) {
		}
		
		return newLeaf;
	}
	
	
	/**
	 * Picks a random non-target attribute that no alphanumeric split on the path of the
	 * given row uses yet.
	 * @return The attribute index, or -1 if none is left.
	 */
	private int chooseAttribute(TreeNode parent, TreeNode tree, DataRow instance) 
	{
		int next = -1;
		
		try {
			
			int[] attributes = table.getAttributes();
		 	// Target columns at the end are never chosen for a split.
		 	int numCols = table.getColumnCount() - window;
			 
			next = random.nextInt(numCols);
			
			// Create a set of used indices.
			Set setInt = new HashSet();
			TreeElement current = tree;
			
			// Walks from the root along the path the sample row would take, collecting
			// alphanumeric attributes already used; numeric attributes may be reused.
			while (current instanceof TreeNode) {
				
				TreeNode tNode = (TreeNode) current;
				if (tNode.attribute == -1) { break; }
				
				if (attributes[tNode.attribute] > 0) { 

					setInt.add(new Integer(tNode.attribute));
					current = tNode.getChild((int)instance.getValue(tNode.attribute)); 
				}
				else {
					
					double val = instance.getValue(tNode.attribute);
					
					// A missing value is Double.MAX_VALUE, as in the split, so such rows follow the
					// missing-value child 0.
					if (val == Double.MAX_VALUE) {
						current = tNode.getChild(0);
					}
					else if (val <= tNode.splitValue) {
						current = tNode.getChild(1);
					}
					else if (val > tNode.splitValue) {
						current = tNode.getChild(2);
					}
				}
			}
			
			int count = next;
			
			// Scans forward cyclically from the random start to the first unused attribute;
			// returning to the start means all are used.
			while (setInt.contains(new Integer(next))) {
					
				next++;
				next %= numCols;
				if (next == count) {
					return -1;
				}
			}
			
		} catch (Throwable e) {
			return -1;
		}
		
		return next;
	}


}
