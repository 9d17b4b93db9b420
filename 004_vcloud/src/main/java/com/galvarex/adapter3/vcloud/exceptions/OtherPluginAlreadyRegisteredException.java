/*
 * VCloudAdapterException subtype with no added state; both constructors hand the message, and
 * optionally a status code, to the parent unchanged.
 */
package com.galvarex.adapter3.vcloud.exceptions;

public class OtherPluginAlreadyRegisteredException extends VCloudAdapterException {

   public OtherPluginAlreadyRegisteredException(String message) {
      super(message);
   }

   public OtherPluginAlreadyRegisteredException(int statusCode, String message) {
      super(statusCode, message);
   }
}
