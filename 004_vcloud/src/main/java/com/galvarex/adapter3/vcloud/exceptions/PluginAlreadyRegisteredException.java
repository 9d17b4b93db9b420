/*
 * VCloudAdapterException subtype with no added state; its constructors pass the message and an
 * optional status code straight to the parent.
 */
package com.galvarex.adapter3.vcloud.exceptions;

public class PluginAlreadyRegisteredException extends VCloudAdapterException {

   public PluginAlreadyRegisteredException(String message) {
      super(message);
   }

   public PluginAlreadyRegisteredException(int statusCode, String message) {
      super(statusCode, message);
   }
}
