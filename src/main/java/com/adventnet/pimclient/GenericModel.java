/*
 * Contract for view models: default template name and view name.
 */
package com.adventnet.pimclient;

public interface GenericModel 
{
		public String getDefaultTemplate();
		public String getView();
}
