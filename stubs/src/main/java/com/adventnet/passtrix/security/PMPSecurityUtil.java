// Stands in for the host application's security helper (the module only names it for a logger).
package com.adventnet.passtrix.security;

public class PMPSecurityUtil {
}
