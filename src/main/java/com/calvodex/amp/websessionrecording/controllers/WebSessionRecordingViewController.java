/*
 * Picks the query behind a web table by view name: the recorded-session audit view is bounded by
 * calendar date parameters, the delete-approval view is keyed to the requesting user, and other
 * views use the parent's query.
 */
package com.calvodex.amp.websessionrecording.controllers;

import com.adventnet.client.components.table.CSRTableController;
import com.adventnet.client.util.web.WebConstants;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.passtrix.PersistenceHandler;
import com.calvodex.amp.websessionrecording.utils.WebSessionDbUtils;

import javax.servlet.http.HttpServletRequest;

public class WebSessionRecordingViewController extends CSRTableController implements WebConstants {
  @Override
  protected SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
    String viewName = viewCtx.getModel().getViewName();
    HttpServletRequest request = viewCtx.getRequest();
    Long userId = PersistenceHandler.getUserId(request);
    // Both dates come straight from the request and are null when absent; they are passed on
    // unparsed.
    String calendarStartDate = request.getParameter("calendarStartDate");
    String calendarEndDate = request.getParameter("calendarEndDate");

    if("ACWebsiteRecordedSession".equals(viewName)){
      return WebSessionDbUtils.getAuditViewQuery(calendarStartDate, calendarEndDate);
    }

    else if("WebsiteRecordedSessionDeleteApproval".equals(viewName)){
      return WebSessionDbUtils.getDeleteViewQuery(userId);
    }
    // Any unmatched view name, including null, reaches the parent's default query.
    return super.fetchAndCacheSelectQuery(viewCtx);
  }
}
