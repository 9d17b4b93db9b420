/*
 * Checked exception that carries a message and an optional integer status code.
 */
package com.galvarex.adapter3.vcloud.exceptions;

public class VCloudAdapterException extends Exception {

   private static final long serialVersionUID = 1L;
   /**
    * Stays 0 when the message-only constructor is used; this class has no getter for it.
    */
   private int statusCode;
   private String message;

   public VCloudAdapterException(String message) {
      super(message);
   }

   public VCloudAdapterException(int statusCode, String message) {
      super(message);
      this.statusCode = statusCode;
      this.message = message;
   }
}
