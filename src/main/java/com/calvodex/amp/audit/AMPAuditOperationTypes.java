/*
 * Gathers audit operation type names from the public fields of two constant classes and adds them
 * to a shared collection. It then queries the audit configuration rows whose OPERATION_TYPE is one
 * of those names and records each row's CONF_ID, as text, in a second shared collection. Failures
 * are logged rather than rethrown, despite the throws clause.
 */
package com.calvodex.amp.audit;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.passtrix.AMPPMPAuditConstants;
import com.adventnet.passtrix.AuditUtils;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.amp.service.AmpService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AMPAuditOperationTypes {

	private static java.util.logging.Logger logger = Logger.getLogger(AmpService.class.getName());
	
	public static void fetchAMPOperationTypes() throws Exception {
		try {
			ArrayList<String> opTypeStrings = new ArrayList<String>();
			
			// getFields returns only public fields, inherited ones included. get(null) works only
			// for static fields, and an instance field or a null value throws into the catch
			// below.
			for (Field field : AMPAuditConstants.class.getFields()) {
				opTypeStrings.add(field.get(null).toString());
			}
			for (Field field : AMPPMPAuditConstants.class.getFields()) {
				opTypeStrings.add(field.get(null).toString());
			}
			String[] operationTypes = opTypeStrings.toArray(new String[opTypeStrings.size()]);
			// The names are added before the query runs, so they stay registered even if the query
			// later fails.
			AuditUtils.AMP_OPERATION_TYPES.addAll(opTypeStrings);
			
			Table auditConfigurationTable = new Table("Ptrx_AuditConfiguration");
			SelectQuery query = new SelectQueryImpl(auditConfigurationTable);
			query.addSelectColumn(new Column("Ptrx_AuditConfiguration", "CONF_ID"));
			query.addSelectColumn(new Column("Ptrx_AuditConfiguration", "OPERATION_TYPE"));
			Criteria criteria = new Criteria(new Column("Ptrx_AuditConfiguration", "OPERATION_TYPE"), operationTypes, QueryConstants.IN);
			query.setCriteria(criteria);
			DataObject auditConfigurations = PersistenceHandler.persistence.get(query);
			if (auditConfigurations.containsTable("Ptrx_AuditConfiguration")) {
				Iterator it = auditConfigurations.getRows("Ptrx_AuditConfiguration");
			 	while (it.hasNext()) {
					Row row = (Row) it.next();
					// Configuration ids are stored as strings, converted from whatever type the
					// CONF_ID column holds.
					AuditUtils.OPERATION_TYPES_LIST.add(row.get("CONF_ID").toString());
			 	}
			}
		} catch (Exception e) {
			// Logging at SEVERE and swallowing the exception means callers never learn that the
			// lists may be partly filled.
			logger.log(Level.SEVERE, "Exception in fetching operation types--"
					+ e, e);
		}
	} 
}
