/*
 * VCloudAdapterException subtype that adds no state; it passes a message, and optionally a status
 * code, to its parent.
 */
package com.galvarex.adapter3.vcloud.exceptions;

public class ExtensionExistsException extends VCloudAdapterException {

   public ExtensionExistsException(String message) {
      super(message);
   }

   public ExtensionExistsException(int statusCode, String message) {
      super(statusCode, message);
   }
}
