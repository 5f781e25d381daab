// Stands in for the host application's role tree (no role customisation, so no category is a connection-type category).
package com.adventnet.passtrix.role;

import java.util.ArrayList;

public class RoleTree {

	public static boolean isCategoryConnType(ArrayList<Long> categoryIndices) {
		return false;
	}
}
