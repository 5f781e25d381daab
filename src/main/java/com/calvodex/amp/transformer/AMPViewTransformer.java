/*
 * Adjusts table cells in two views: after the default rendering, it overwrites the shown VALUE of
 * one column per view. For the group association table that value is a membership label, and for
 * the group passwords table it is a connection type label. Any exception is printed, and the cell
 * keeps what the default rendering produced.
 */
package com.calvodex.amp.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.table.web.TableTransformerContext;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.passtrix.utils.I18NUtil;
import com.calvodex.amp.AMPUtils;

import java.util.HashMap;

public class AMPViewTransformer extends DefaultTransformer{
    
    /**
     * The view is chosen by name. Views other than the two named here are not passed to the
     * default renderer by this override.
     */
    public void renderCell(TransformerContext context){
        
        try {
            ViewContext vc=context.getViewContext();
            String viewName=vc.getModel().getViewName();
            if("GroupAssociationTableView".equals(viewName)){
                
                // The default rendering runs first, so its rendered attributes map exists and the
                // VALUE put below replaces the value it set.
                super.renderCell(context);
            
                TableTransformerContext tableContext = (TableTransformerContext)context;
                HashMap<String, Object> columnProperties =tableContext.getRenderedAttributes();
                String columnAlias = (String) context.getColumnConfigRow().get("COLUMNALIAS");
                if("STATUS".equals(columnAlias)){
                    // Membership depends only on whether MEMBERSHIP_STATUS is present: any
                    // non-null value, whatever its number, gives the member label, and null gives
                    // the non-member label.
                    Long status = (Long) context.getAssociatedPropertyValue("MEMBERSHIP_STATUS");
                    if(status != null){
                        columnProperties.put("VALUE",I18NUtil.getMsg("amp.connection_group.status_member"));
                    }else{
                        columnProperties.put("VALUE",I18NUtil.getMsg("amp.connection_group.status_non_member"));
                    }
                }
            }else if("GroupPasswordsAMP".equals(viewName)){
                super.renderCell(context);
                TableTransformerContext tableContext = (TableTransformerContext)context;
                HashMap<String, Object> columnProperties =tableContext.getRenderedAttributes();
                String columnAlias = (String) context.getColumnConfigRow().get("COLUMNALIAS");
                if("CONNECTION_TYPE".equals(columnAlias)){
                    String connectionName = (String) context.getAssociatedPropertyValue("PTRX_RNAME");
                    Long connectionTypeId = (Long) context.getAssociatedPropertyValue("CONNECTION_TYPE");
                    String connectionTypeName = AMPUtils.getConnectionTypeName(connectionTypeId);
                    // Lower-case type names from AMPUtils become upper-case labels. For "sql" the
                    // label is the OS type stored for the connection name, so a database
                    // connection shows that instead of fixed text. Names not listed are shown as
                    // AMPUtils returned them.
                    switch(connectionTypeName){
                        case "rdp":
                            connectionTypeName="RDP";
                            break;
                        case "ssh":
                            connectionTypeName= "SSH";
                            break;
                        case "sql":
                            connectionTypeName= PersistenceHandler.getOSType(connectionName);
                            break;
                        case "vnc":
                            connectionTypeName= "VNC";
                            break;
                        case "https":
                            connectionTypeName= "HTTPS";
                            break;
                    }
                    columnProperties.put("VALUE",connectionTypeName);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();           
        }
    }
}
