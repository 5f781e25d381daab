// Stands in for the host application's UserDefinedFields (users' personal passwords). No
// personal password is kept.
package com.adventnet.passtrix;

public class UserDefinedFields {

	public static String getPersonalPassword(Long userId, Long id) {
		return null;
	}
}
