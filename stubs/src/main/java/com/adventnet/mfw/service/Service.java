// Stands in for the host framework's module-service lifecycle interface.
package com.adventnet.mfw.service;

import com.adventnet.persistence.DataObject;

public interface Service
{
	void create(DataObject serviceDO) throws Exception;

	void start() throws Exception;

	void stop() throws Exception;

	void destroy() throws Exception;
}
