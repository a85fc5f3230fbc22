// Stand-in: the project's code names org.apache.commons.lang3.Pair with public left/right fields,
// a class that no released commons-lang3 has. This is that small pair.
package org.apache.commons.lang3;

public class Pair<L, R> {
	public final L left;
	public final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
