// Stands in for the host web client framework: the holder of its web constants (the module uses none).
package com.adventnet.client.util.web;

public interface WebConstants {
}
