// Stands in for the native boundary (and the Windows host behind it) that lists the remote
// applications a Windows host publishes. No Windows host is reachable here: the list comes from
// the data file remote-app-hosts.txt in stubs/src/main/resources.
package com.calvodex.amp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AmpCppConnect {

    private static Logger logger = Logger.getLogger(AmpCppConnect.class.getName());

    private static final String DATA_FILE = "remote-app-hosts.txt";

    /**
     * The applications the data file lists for dnsName, as the text of a JSON array of
     * {REMOTE_APP_NAME, PARAMETERS, ALIAS_NAME} with backslashes left as they are; "[]" for a
     * host listed without applications; null (cannot connect) for a host not listed. The
     * credentials are not checked.
     */
    public static String listRemoteApp(String dnsName, String loginName, String password) {
        if (dnsName == null) {
            return null;
        }
        InputStream in = AmpCppConnect.class.getClassLoader().getResourceAsStream(DATA_FILE);
        if (in == null) {
            logger.log(Level.SEVERE, "{0} not found", DATA_FILE);
            return null;
        }
        boolean isKnownHost = false;
        StringBuilder result = new StringBuilder("[");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] fields = line.split("\\|", -1);
                if (!fields[0].trim().equalsIgnoreCase(dnsName.trim())) {
                    continue;
                }
                isKnownHost = true;
                if (fields.length < 3) {
                    continue;
                }
                if (result.length() > 1) {
                    result.append(',');
                }
                result.append("{\"REMOTE_APP_NAME\":\"").append(fields[2].trim())
                        .append("\",\"PARAMETERS\":\"").append(fields.length > 3 ? fields[3].trim() : "")
                        .append("\",\"ALIAS_NAME\":\"").append(fields[1].trim()).append("\"}");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
            return null;
        }
        return isKnownHost ? result.append(']').toString() : null;
    }
}
